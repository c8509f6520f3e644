/*
 * Robolectric tests of the settings screen. The auto-collect switch starts and stops
 * BackgroundImageCatchService and its alarm. The download-folder picker walks folders under
 * external storage and saves the choice only on OK, and the safe-search row stores on or off and
 * shows it. Rows are tapped by their list position and folder entries by their path relative to
 * external storage; each helper drains pending work before it returns, so the assertions see the
 * settled state.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ScoopTestBase {

	/**
	 * List positions of the rows on the settings screen; if the screen's order of preferences
	 * changes, tapRow and safeSearchView reach the wrong row.
	 */
	static final int DOWNLOAD_FOLDER = 0;
	static final int AUTO_COLLECT = 1;
	static final int SAFE_SEARCH = 2;

	static PreferenceSettingActivity open() {
		PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
		drain();
		return settings;
	}

	static void tapRow(PreferenceSettingActivity settings, int position) {
		settings.getListView().performItemClick(null, position, position);
		drain();
	}

	static boolean autoCollect() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("auto_collect", false);
	}

	@Test
	public void autoCollectStartsAndStopsTheCollector() throws Exception {
		PreferenceSettingActivity settings = open();
		tapRow(settings, AUTO_COLLECT);
		assertTrue(autoCollect());
		Intent start = shadowOf(settings).getNextStartedService();
		assertEquals(BackgroundImageCatchService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from the
		// recorded intent and delivers onStartCommand itself, with flags 0 and start id 1.
		ServiceController<BackgroundImageCatchService> service =
				Robolectric.buildService(BackgroundImageCatchService.class, start).create().startCommand(0, 1);
		drain();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// The second tap turns the switch off, which must cancel the one alarm and make the
		// running service stop itself.
		tapRow(settings, AUTO_COLLECT);
		assertFalse(autoCollect());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	static CustomDialog openPicker(PreferenceSettingActivity settings) {
		tapRow(settings, DOWNLOAD_FOLDER);
		return (CustomDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * A set is used because the picker's order is not under test; each path is relative to
	 * external storage, such as Pictures/Holiday.
	 */
	static HashSet<String> folders(CustomDialog picker) {
		HashSet<String> paths = new HashSet<String>();
		for (int i = 0; i < picker.listView.getAdapter().getCount(); i++) {
			paths.add(((DirectoryListItem) picker.listView.getAdapter().getItem(i)).directory_path);
		}
		return paths;
	}

	/**
	 * Clicks every entry whose path matches; with no match nothing is clicked and only the drain
	 * runs.
	 */
	static void tapFolder(CustomDialog picker, String path) {
		for (int i = 0; i < picker.listView.getAdapter().getCount(); i++) {
			if (path.equals(((DirectoryListItem) picker.listView.getAdapter().getItem(i)).directory_path)) {
				picker.listView.performItemClick(null, i, i);
			}
		}
		drain();
	}

	static void press(CustomDialog picker, int buttonId) {
		picker.findViewById(buttonId).performClick();
		drain();
	}

	static HashSet<String> set(String... paths) {
		return new HashSet<String>(Arrays.asList(paths));
	}

	@Test
	public void folderPickerWalksTheFoldersAndOkStoresTheChoice() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// mkdirs returns true only when it creates the folders, so these checks also require that
		// they did not exist before the test.
		assertTrue(new File(storage, "Pictures/Holiday").mkdirs());
		assertTrue(new File(storage, "Music").mkdirs());
		PreferenceSettingActivity settings = open();
		CustomDialog picker = openPicker(settings);
		// The top level lists only its direct subfolders: Holiday stays out until Pictures is
		// opened.
		assertEquals(set("Music", "Pictures"), folders(picker));

		tapFolder(picker, "Pictures");
		assertEquals("Pictures", picker.getSelectedDirectory());
		assertEquals(set("Pictures/Holiday"), folders(picker));

		tapFolder(picker, "Pictures/Holiday");
		assertEquals("Pictures/Holiday", picker.getSelectedDirectory());
		assertEquals(set(), folders(picker));

		// Up goes back one level, to Pictures, and lists its subfolder again.
		press(picker, R.id.directoryUp_button);
		assertEquals("Pictures", picker.getSelectedDirectory());
		assertEquals(set("Pictures/Holiday"), folders(picker));

		press(picker, R.id.ok_button);
		assertFalse(picker.isShowing());
		assertEquals("Pictures", brnchr_Util.getPreferenceString(app(), "download_directory", ""));
		assertEquals("Pictures", settings.findPreference("download_directory").getSummary());

		// The saved relative folder is where a later download lands: coffee_cat.png ends up inside
		// Pictures.
		new DownloadImageAsyncTask(settings, null).execute(ReserveBoxTest.COFFEE_CAT);
		drain();
		assertTrue(new File(storage, "Pictures/coffee_cat.png").exists());
	}

	@Test
	public void folderPickerUpAtTheTopCancelAndUnchangedOk() throws Exception {
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Music").mkdirs());
		PreferenceSettingActivity settings = open();
		CustomDialog picker = openPicker(settings);
		// Up at the top level keeps the empty selection and the same listing.
		press(picker, R.id.directoryUp_button);
		assertEquals("", picker.getSelectedDirectory());
		assertEquals(set("Music"), folders(picker));

		tapFolder(picker, "Music");
		// Cancel closes the picker without saving, so the preference stays unset and the given
		// default comes back.
		press(picker, R.id.cancel_button);
		assertFalse(picker.isShowing());
		assertEquals("none", brnchr_Util.getPreferenceString(app(), "download_directory", "none"));

		brnchr_Util.setPreferenceString(app(), "download_directory", "Music");
		// The picker reopens at the stored folder, and OK with no change keeps it.
		picker = openPicker(settings);
		assertEquals("Music", picker.getSelectedDirectory());
		press(picker, R.id.ok_button);
		assertEquals("Music", brnchr_Util.getPreferenceString(app(), "download_directory", ""));
	}

	static PreferenceView safeSearchView(PreferenceSettingActivity settings) {
		ListView list = settings.getListView();
		// Asks the adapter for a fresh view of the safe-search row, passing no view to reuse.
		return (PreferenceView) list.getAdapter().getView(SAFE_SEARCH, null, list);
	}

	static String summary(PreferenceView view) {
		return ((TextView) view.findViewById(R.id.preferenceView_value)).getText().toString();
	}

	@Test
	public void safeSearchChoiceIsStoredAsOnOrOffAndShown() throws Exception {
		PreferenceView view = safeSearchView(open());
		assertEquals("on", summary(view));
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap, which opens the choice
		// dialog; item 1 is the off choice.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		drain();
		assertEquals("off", brnchr_Util.getPreferenceString(app(), "driftpic_safesearch", ""));
		assertEquals("off", summary(view));
	}

	@Test
	public void safeSearchShowsTheStoredValueOverTheLayoutSummary() throws Exception {
		brnchr_Util.setPreferenceString(app(), "driftpic_safesearch", "off");
		assertEquals("off", summary(safeSearchView(open())));
	}
}
