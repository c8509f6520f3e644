/*
 * Downloads a list of image URLs in the background and reports progress in a notification.
 * onHandleIntent turns the "URL_LIST" string-array extra into a JSONArray of {"url": …} objects,
 * skipping null and empty entries. It then runs DownloadImageListAsyncTask on that array and
 * blocks until the task finishes. The task's callbacks move the notification's progress bar
 * against the number of URLs, and completion switches the text to a finished message.
 * IntentService handles intents one at a time on a worker thread, so the blocking wait keeps the
 * service alive for the whole download.
 */
package com.syrario.scoop;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAllReservedItemsService extends IntentService {
    /**
     * Shares this id with the boot notification, so each replaces the other.
     */
    private static int NOTIFICATION_ID = R.layout.activity_reservebox;
	DownloadImageListAsyncTask asyncDownloadImages;
    NotificationCompat.Builder mBuilder; // Notification.Builderのインスタンス
    NotificationManager mNotifyManager; // 通知マネージャーのインスタンス
    
    JSONArray argJsonArray;

	public DownloadAllReservedItemsService(String name) {
		super(name);
	}
	
    public DownloadAllReservedItemsService() {
        super("DownloadAllReservedItemsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// The extra must be present: without it Url_List is null and reading its length throws.
    	String[] Url_List = intent.getStringArrayExtra("URL_LIST");
    	argJsonArray = new JSONArray();
    	for(int i = 0; i < Url_List.length; i++) {
    		// Example: {"a", "", null, "b"} yields two objects, so the progress bar's maximum
    		// becomes 2.
    		if( Url_List[i] != null && !"".equals(Url_List[i]) ) {
    			JSONObject tmpJson = new JSONObject();
    			try {
	    			tmpJson.put("url", Url_List[i]);
	    			argJsonArray.put(tmpJson);
    			} catch(JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	// ここで Task を行う
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // The notification is built here but not posted; the first notify comes from a progress or
        // completion callback.
        mBuilder.setContentTitle(getText(R.string.app_name).toString())
            .setContentText(getText(R.string.message_download_in_progress).toString())
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.ic_launcher);
        
        asyncDownloadImages = new DownloadImageListAsyncTask(this, 
        		new DownloadImageListAsyncTask.DownloadImageListAsyncTaskCallback(){

					@Override
					public void preExecute() {
					}

					
					@Override
					public void postExecute(JSONObject result) {
						mBuilder.setContentText(getText(R.string.message_download_complete).toString())
							.setProgress(0, 0, false);
				        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
					
					@Override
					public void progressUpdate(int progress) {
						//setProgress(max, progress, indeterminate)
						mBuilder.setProgress(argJsonArray.length(),progress, false);  
				        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

					}

					@Override
					public void cancel() {
					}
        });
        // The task's single parameter is the array of {"url": …} objects. This worker thread waits
        // for it, so the service lives until every download is done.
        try {
            asyncDownloadImages.execute(argJsonArray).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

}
