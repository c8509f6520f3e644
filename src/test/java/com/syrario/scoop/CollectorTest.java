/*
 * Drives BackgroundImageCatchService and BootBroadCastReceiver under Robolectric: tests seed tags
 * through db, run the service with startCollector, then read in-box counts back and inspect the
 * shadow AlarmManager. Every run, online or offline, must leave one RTC_WAKEUP alarm about 30
 * minutes ahead that restarts the service, and a repeated run must add no rows.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class CollectorTest extends ScoopTestBase {

	/**
	 * Calls create, then startCommand with flags 0 and start id 1; drain waits for the collection
	 * tasks, so counts read afterwards are final.
	 */
	static ServiceController<BackgroundImageCatchService> startCollector() {
		ServiceController<BackgroundImageCatchService> service =
				Robolectric.buildService(BackgroundImageCatchService.class).create().startCommand(0, 1);
		drain();
		return service;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static void assertNextRunIn30Minutes(long before) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		long delay = alarm.getTriggerAtMs() - before;
		// The trigger must fall at least 1,800,000 ms (30 minutes) after before and less than one
		// minute beyond that: before 1,000,000 and trigger 2,800,500 give a delay of 1,800,500,
		// which passes.
		assertTrue(delay >= 1800000 && delay < 1800000 + 60000);
		// The alarm's PendingIntent must target the service itself, so the alarm alone restarts
		// the collector.
		assertEquals(BackgroundImageCatchService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void collectorFillsEachTagsInBoxOnceAndArmsTheNextRun() throws Exception {
		db("addTag", "cat");
		db("addTag", "sunset");
		long before = System.currentTimeMillis();
		startCollector();

		// Five safe posts hold "cat", two "sunset" (safe search is on by default).
		assertEquals(5, db("getInBox", "cat", "0").getInt("count"));
		assertEquals(2, db("getInBox", "sunset", "0").getInt("count"));
		assertNextRunIn30Minutes(before);

		startCollector();
		// The same server answer on a second run leaves 5, so posts already stored are not added
		// again.
		assertEquals(5, db("getInBox", "cat", "0").getInt("count"));
	}

	@Test
	public void offlineCollectorStoresNothingButStillArmsTheNextRun() throws Exception {
		db("addTag", "cat");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long before = System.currentTimeMillis();
		startCollector();
		// db returns null, not a zero count, when the tag's in box has no rows.
		assertNull(db("getInBox", "cat", "0"));
		assertNextRunIn30Minutes(before);
	}

	@Test
	public void stopResidentCancelsTheAlarmAndStopsTheService() throws Exception {
		ServiceController<BackgroundImageCatchService> service = startCollector();
		// One run schedules exactly one alarm; stopResidentIfActive must remove it and make the
		// service stop itself.
		assertEquals(1, alarms().getScheduledAlarms().size());
		BackgroundImageCatchService.stopResidentIfActive(app());
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void bootWithAutoCollectOnStartsTheCollectorAndPostsANotice() throws Exception {
		// The boot path runs only when the auto_collect boolean is set in the default preferences.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("auto_collect", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// waitFor keeps idling the main looper until one notice is posted, or fails after about
		// 1000 tries.
		waitFor(() -> shadowOf(notices).size() == 1);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("Background search started", shadowOf(notice).getContentText().toString());
		assertEquals(BackgroundImageCatchService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootWithAutoCollectOffDoesNothing() throws Exception {
		// Calls the receiver's handler directly with auto_collect never set, so neither a notice
		// nor a started service is expected.
		new BootBroadCastReceiver().onDeviceBoot(app());
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notices).size());
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
