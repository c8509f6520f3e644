/*
 * Base class for every Robolectric test here: StubServer starts once per class, and resetHost runs
 * before each test to reset the app's statics, the database helper singleton, the package
 * signature and the media provider. Helpers drive the app as a user would (launch, pull, choose,
 * confirm, started), and most end with drain, which waits until AsyncTasks and the main looper are
 * both quiet, so assertions see finished work. db and apiPosts read the store and the search API
 * directly.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Host set-up shared by the tests: the stand-in servers, a signing certificate of the test's own for
 * the package (an installed app always has one), fresh static state, and waiting for AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScoopTestBase {

	/**
	 * A fresh folder for each test, deleted afterwards; serverData copies the server files into
	 * it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		StubServer.start();
	}

	@Before
	public void resetHost() throws Exception {
		// Cleared so that a test which never calls serverData does not inherit another test's
		// copy.
		System.clearProperty("stubs.data");
		// m_instance is a static singleton; setting it to null through reflection makes the next
		// database use build it anew for this test.
		Field helper = ManageDataBase.DBOpenHelper.class.getDeclaredField("m_instance");
		helper.setAccessible(true);
		helper.set(null, null);
		BackgroundImageCatchService.activeService = null;
		ImageCache.clear();
		Application app = RuntimeEnvironment.getApplication();
		// The package gets one signing certificate before any app code reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("30820100a003020102")};
		LegacyMediaStore.inserts.clear();
		// Registers LegacyMediaStore under the media authority in place of Robolectric's own
		// provider.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
	}

	/**
	 * The media store of a phone that lets an app of this target SDK register a file by its path
	 * (_data); Robolectric's own media store refuses that column.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Copy-on-write lets worker threads insert while the test thread reads.
		 */
		static final List<ContentValues> inserts = new CopyOnWriteArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserts.add(values);
			// The returned Uri ends with the running count, so the third insert gets the given Uri
			// plus /3.
			return Uri.withAppendedPath(uri, String.valueOf(inserts.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until every AsyncTask has finished and nothing is left to run. */
	static void drain() {
		// Only THREAD_POOL_EXECUTOR is checked, and quiet must reach 3 passes in a row, 20 ms
		// apart, because a finishing task can post a result that starts another task.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int tries = 0; quiet < 3; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			// After about 1000 passes of at least 20 ms each, roughly 20 s, the test fails.
			if (tries > 1000) {
				fail("AsyncTasks still running");
			}
			sleep();
		}
	}

	/** Runs the steps while every AsyncTask waits its turn, as on a slow phone, then lets the tasks end. */
	static void whileTasksWait(Runnable steps) {
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one job at a time, so this blocking job makes every later AsyncTask
		// on it queue until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			steps.run();
		} finally {
			// Released in finally, so a failing step cannot leave the tasks blocked for later
			// tests.
			hold.countDown();
		}
		drain();
	}

	/** Opens a box screen and closes it while its first page still loads: its dialog goes with it. */
	static void closeWhileLoading(ActivityController<?> box) {
		whileTasksWait(() -> {
			box.setup();
			// The latest dialog right after setup is the page-loading one.
			Dialog loading = ShadowDialog.getLatestDialog();
			box.pause().stop().destroy();
			assertFalse(loading.isShowing());
		});
	}

	static void waitFor(BooleanSupplier condition) {
		for (int tries = 0; ; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Same limit as drain: about 20 s of polling.
			if (tries > 1000) {
				fail("condition not met in time");
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Points the stand-in servers at a copy of stubs/data that the test may change. */
	File serverData() throws IOException {
		// newFolder fails if data already exists, so this works once per test.
		File dir = temp.newFolder("data");
		for (String name : new String[] {"posts.json", "server.json"}) {
			Files.copy(new File("stubs/data", name).toPath(), new File(dir, name).toPath());
		}
		// From here on the servers read the copy, so a test can overwrite its files.
		System.setProperty("stubs.data", dir.getPath());
		return dir;
	}

	/** A finger dragged down the list from its top and lifted. */
	static void pull(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 200 at 100 ms, and up at 200 ms: a 190-pixel drag at x 100
		// from the top of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 200, 0));
		drain();
	}

	/** Taps a row of an image list and picks an entry of the menu that it opens. */
	static void choose(ListView list, int position, int which) {
		// Clicks with a null view and an id equal to the position; the click opens the row's
		// AlertDialog menu, whose entry at which is then clicked.
		list.performItemClick(null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		drain();
	}

	/** Runs one DatabaseAccessAsyncTask operation as the app does and returns its result. */
	static JSONObject db(String... params) throws Exception {
		// After drain the task has finished, so get returns at once; a null result means the
		// operation found no rows.
		AsyncTask<String, Integer, JSONObject> task = new DatabaseAccessAsyncTask(app(), null).execute(params);
		drain();
		return task.get();
	}

	/** The search API's posts for a query, as the app receives them. */
	static JSONArray apiPosts(String query) throws Exception {
		try (InputStream in = new URL("http://driftpic-api.example:8087/driftpic?s=0&b=0&a=" + query).openStream()) {
			// The whole body is read as one token, and its d array is returned.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("d");
		}
	}

	/** Picks an options menu item and returns the activity it started. */
	static Intent started(Activity activity, int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
		// Null when the menu item started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Picks an options menu item and confirms the dialog it opens. */
	static void confirm(Activity activity, int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
	}

	/** The menu items that the in box and the reserve box share: Settings, Credit, the links and Up. */
	static void assertSettingsLinksAndUp(Activity box) {
		assertEquals(PreferenceSettingActivity.class.getName(), started(box, R.id.menu_setting).getComponent().getClassName());
		assertEquals(CreditActivity.class.getName(), started(box, R.id.menu_credit).getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started(box, R.id.menu_more_apps).getAction());
		assertEquals(Intent.ACTION_VIEW, started(box, R.id.menu_review).getAction());
		assertEquals(Intent.ACTION_VIEW, started(box, R.id.menu_twitter).getAction());
		assertEquals(Intent.ACTION_SEND, started(box, R.id.menu_tell_a_friend).getAction());
		// Up is pressed last because it finishes the activity.
		shadowOf(box).clickMenuItem(android.R.id.home);
		assertTrue(box.isFinishing());
	}

	/** Starts the app as the launcher does: MAIN/LAUNCHER resolved from the manifest. */
	static MainActivity launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		// If the launcher entry is not MainActivity, the cast below throws; if there is none, info
		// is null.
		ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		MainActivity main = (MainActivity) Robolectric.buildActivity(cls, launcher).setup().get();
		drain();
		return main;
	}
}
