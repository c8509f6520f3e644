/*
 * Starts background image collection when the device boots, if the "auto_collect" preference is
 * true. It then posts a notification saying the background search has begun; tapping it opens
 * MainActivity. The boot check runs in onReceive, while the preference read, the service start and
 * the notification run on a new thread.
 */
package com.syrario.scoop;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class BootBroadCastReceiver  extends BroadcastReceiver {
	@Override
    public void onReceive(final Context context, Intent intent) {
        // Any broadcast other than boot completion is ignored.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
        	new Thread(new Runnable() {
				
				public void run() {
		     		onDeviceBoot(context);
				}
			}).start(); 
        }
    }
    
    protected void onDeviceBoot(Context context) {
    	boolean autoCollect = brnchr_Util.getPreferenceBoolean(context, "auto_collect", false);
        if( autoCollect ) {
        	new BackgroundImageCatchService().startResident(context);
            // The layout resource id serves as the notification id;
            // DownloadAllReservedItemsService uses the same value, so either notification replaces
            // the other.
            int NOTIFICATION_ID = R.layout.activity_reservebox;
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationManager mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // setProgress(0, 0, false) shows the notification without a progress bar.
            mBuilder.setContentTitle(context.getText(R.string.app_name).toString())
                .setContentText(context.getText(R.string.message_start_background_search).toString())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setProgress(0, 0, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
