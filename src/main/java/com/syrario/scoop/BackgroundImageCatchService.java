/*
 * Runs a recurring background job that restarts itself on a timer. Each time the service is
 * started it records itself as the active instance. If the network is connected, it reads the
 * saved tags through DatabaseAccessAsyncTask with the "getTags" operation, and the result goes on
 * to DriftpicApiCallAsyncTaskForService. Whatever the network state, it then sets a one-shot
 * RTC_WAKEUP alarm that starts this service again after getIntervalMS, so the cycle keeps itself
 * going. stopResident cancels that alarm and stops the service, and the static activeService lets
 * callers without an instance reach it.
 */
package com.syrario.scoop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;

public class BackgroundImageCatchService extends Service {
	TagListItem[] itemArray;
	public static BackgroundImageCatchService activeService;
	
	/**
	 * Chains the two tasks: the JSON returned by the "getTags" query is passed, unchanged, as the
	 * single parameter of the image search task.
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToSelectAllTag = new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback(){

		@Override
		public void preExecute() {}
		
		@Override
		public void postExecute(JSONObject result) {
			DriftpicApiCallAsyncTaskForService asyncSearchImages = new DriftpicApiCallAsyncTaskForService(BackgroundImageCatchService.this, callbackToSearchImage);
			asyncSearchImages.execute(new JSONObject[]{result});
		}

		@Override
		public void progressUpdate(int progress) {}

		@Override
		public void cancel() {}
	};
	
	DriftpicApiCallAsyncTaskForService.DriftpicApiCallAsyncTaskForServiceCallback callbackToSearchImage = new DriftpicApiCallAsyncTaskForService.DriftpicApiCallAsyncTaskForServiceCallback(){

		@Override
		public void preExecute() {}

		@Override
		public void postExecute(JSONObject result) {}

		@Override
		public void progressUpdate(int progress) {}

		@Override
		public void cancel() {}
	};
		
	/**
	 * Subclasses can override this to change the gap between runs; the default is
	 * AlarmManager.INTERVAL_HALF_HOUR, i.e. 30 minutes.
	 */
	protected long getIntervalMS() {
		return AlarmManager.INTERVAL_HALF_HOUR;
	}
	
	protected void execTask() {
		// Stored before any work, so stopResidentIfActive can reach the instance that ran most
		// recently.
		activeService = this;
		if( brnchr_Util.isNetworkConnected(this) ) {
			DatabaseAccessAsyncTask asyncGetTags = new DatabaseAccessAsyncTask(this, callbackToSelectAllTag);
			asyncGetTags.execute(new String[]{"getTags"});
		}
		// Scheduled even when offline, so a run skipped for lack of network is tried again at the
		// next interval instead of ending the cycle.
		makeNextPlan();
	}

	public void makeNextPlan() {
		scheduleNextTime();
	}
	
	/**
	 * Does nothing when no instance has run in this process yet.
	 */
	public static void stopResidentIfActive(Context context) {
		if( activeService != null ) activeService.stopResident(context);
	}
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);

        }
    };


	@Override
	public IBinder onBind(Intent intent) {
	        return binder;
	}

	/**
	 * The object returned is the one this was called on; the running service is the instance the
	 * system creates for the start request.
	 */
	public BackgroundImageCatchService startResident(Context context) {
		
		Intent intent = new Intent(context, getClass());
		intent.putExtra("type", "start");
		context.startService(intent);
		return this;
	}

	/**
	 * Called for every start request, including each one fired by the alarm, so every alarm leads
	 * to exactly one execTask.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		execTask();
	}

	public void scheduleNextTime() {
		long now = System.currentTimeMillis();
		// Uses request code 0 and an explicit intent for this class; stopResident builds an equal
		// PendingIntent (same component, same code), which is what lets its cancel find this
		// alarm.
		PendingIntent alarmSender = PendingIntent.getService(this, 0, new Intent(this, this.getClass()), 0);
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		// A one-shot alarm. Setting it again with an equal PendingIntent replaces the pending one,
		// so repeated starts leave a single scheduled run.
		am.set(AlarmManager.RTC_WAKEUP, now + getIntervalMS(), alarmSender);
	}

	/**
	 * The alarm is cancelled before stopSelf, so no pending alarm starts the service again
	 * afterwards.
	 */
	public void stopResident(Context context) {
        Intent intent = new Intent(context, getClass());
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        this.stopSelf();
	}
}
