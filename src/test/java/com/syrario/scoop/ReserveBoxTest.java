/*
 * Covers ReserveBoxActivity and DownloadAllReservedItemsService: posts are reserved through db or
 * the ReserveBoxStore, and the screen is driven through its row and options menus. Downloads are
 * compared byte for byte with what served fetches from the same URL. runDownloadAll starts the
 * service and waits for its Download complete notice, so files are checked only after every URL
 * has been handled.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReserveBoxTest extends ScoopTestBase {

	/**
	 * An image on StubServer whose bytes the download tests compare.
	 */
	static final String COFFEE_CAT = "http://driftpic-api.example:8087/media/coffee_cat.png";

	static void reserve(int count) throws Exception {
		JSONArray posts = apiPosts("");
		for (int i = 0; i < count; i++) {
			// Each copy gets its own text, so the reserved rows differ; identical posts are kept
			// only once.
			db("addReserveBoxImage", new JSONObject(posts.getJSONObject(i % posts.length()).toString())
					.put("text", "post " + i).toString());
		}
	}

	static ReserveBoxActivity open() {
		ReserveBoxActivity box = Robolectric.buildActivity(ReserveBoxActivity.class).setup().get();
		drain();
		return box;
	}

	static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), "Scoop");
	}

	static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return SearchTest.readAll(in);
		}
	}

	static Notification lastNotice() {
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification is active; otherwise the first one.
		return notices.getActiveNotifications().length == 0 ? null
				: notices.getActiveNotifications()[0].getNotification();
	}

	static void runDownloadAll(Intent intent) {
		Robolectric.buildService(DownloadAllReservedItemsService.class, intent).create().startCommand(0, 1);
		// Polls until the notice text reads Download complete, then drains any tasks still left.
		waitFor(() -> lastNotice() != null
				&& "Download complete".equals(shadowOf(lastNotice()).getContentText().toString()));
		drain();
	}

	@Test
	public void reservedPostsAreStoredOnceAndListed80APage() throws Exception {
		String post = apiPosts("cat").getJSONObject(0).toString();
		db("addReserveBoxImage", post);
		db("addReserveBoxImage", post);
		// The second add of the same JSON is ignored.
		assertEquals(1, db("getReserveBox", "0").getInt("count"));

		reserve(80);
		ReserveBoxActivity box = open();
		ListAdapter list = box.listView.getAdapter();
		assertEquals(80, list.getCount());
		pull(box.listView);
		assertEquals(81, list.getCount());
		// 80 more make 81 rows: the first page shows 80, and a pull adds the remaining one, the
		// first post reserved, at the top.
		assertEquals(post, ((ListItem) list.getItem(0)).recordRawJsonStr);
	}

	@Test
	public void deletingARowKeepsTheNextPageInStep() throws Exception {
		reserve(81);
		ReserveBoxActivity box = open();
		// Reserve box row menu: 0 downloads, 1 opens RefererUrl, 2 deletes; after one of 80 shown
		// rows is deleted, the pull brings the one older row, so 79 plus 1 makes 80.
		choose(box.listView, 0, 2);
		pull(box.listView);
		assertEquals(80, box.listView.getAdapter().getCount());
	}

	@Test
	public void closingWhileThePageLoadsDismissesItsDialog() throws Exception {
		reserve(2);
		closeWhileLoading(Robolectric.buildActivity(ReserveBoxActivity.class));
	}

	@Test
	public void itemMenuDownloadsOpensSiteAndDeletes() throws Exception {
		reserve(2);
		// A row with only media_url has no referer, and it is listed third, after the two reserved
		// posts.
		new ManageDataBase("password").new ReserveBoxStore(app()).add("{\"media_url\":\"" + COFFEE_CAT + "\"}");
		ReserveBoxActivity box = open();
		ListItem bare = (ListItem) box.listView.getAdapter().getItem(2);
		assertNull(bare.RefererUrl);

		choose(box.listView, 2, 0);
		assertArrayEquals(served(COFFEE_CAT), Files.readAllBytes(new File(downloads(), "coffee_cat.png").toPath()));
		// The download is registered with the media store by its file path in _data, which
		// LegacyMediaStore records.
		assertEquals(new File(downloads(), "coffee_cat.png").getPath(), LegacyMediaStore.inserts.get(0).getAsString("_data"));

		choose(box.listView, 2, 1);
		// With no RefererUrl, opening the site starts nothing.
		assertNull(shadowOf(box).getNextStartedActivity());
		ListItem top = (ListItem) box.listView.getAdapter().getItem(0);
		choose(box.listView, 0, 1);
		assertEquals(top.RefererUrl, shadowOf(box).getNextStartedActivity().getDataString());

		choose(box.listView, 2, 2);
		assertEquals(2, box.listView.getAdapter().getCount());
		// Deleting the bare row leaves 2 rows in both the list and the store.
		assertEquals(2, db("getReserveBox", "0").getInt("count"));
	}

	@Test
	public void clearAllEmptiesTheReserveBox() throws Exception {
		reserve(3);
		ReserveBoxActivity box = open();
		confirm(box, R.id.menu_clear_all);
		assertEquals(0, box.listView.getAdapter().getCount());
		assertNull(db("getReserveBox", "0"));
	}

	@Test
	public void menuOpensSettingsAndLinksAndUpCloses() throws Exception {
		assertSettingsLinksAndUp(open());
	}

	@Test
	public void downloadAllFetchesEveryListedImageWithANotice() throws Exception {
		reserve(2);
		ReserveBoxActivity box = open();
		confirm(box, R.id.menu_download_all);
		// Confirming finishes the screen and hands the URLs to the service in the URL_LIST string
		// array.
		assertTrue(box.isFinishing());
		Intent service = shadowOf(box).getNextStartedService();
		String[] urls = service.getStringArrayExtra("URL_LIST");
		assertEquals(2, urls.length);

		runDownloadAll(service);
		for (String url : urls) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			assertArrayEquals(served(url), Files.readAllBytes(new File(downloads(), name).toPath()));
		}
	}

	@Test
	public void downloadAllHasFinishedWhenTheServiceIsDoneWithItsIntent() throws Exception {
		DownloadAllReservedItemsService service = Robolectric.buildService(DownloadAllReservedItemsService.class).create().get();
		// onHandleIntent runs on the test thread, and the file is complete when it returns.
		service.onHandleIntent(new Intent().putExtra("URL_LIST", new String[] {COFFEE_CAT}));
		assertArrayEquals(served(COFFEE_CAT), Files.readAllBytes(new File(downloads(), "coffee_cat.png").toPath()));
		drain();
	}

	@Test
	public void downloadAllSkipsEmptyAndUnreachableUrlsAndPrefixesClashingNames() throws Exception {
		// mkdirs must create Scoop, so the folder must not exist beforehand; the one-byte file
		// then holds the plain name.
		assertTrue(downloads().mkdirs());
		Files.write(new File(downloads(), "coffee_cat.png").toPath(), new byte[] {1});
		runDownloadAll(new Intent(app(), DownloadAllReservedItemsService.class).putExtra("URL_LIST", new String[] {
				COFFEE_CAT, "", "http://driftpic-api.example:8087/media/nothing.png", COFFEE_CAT}));

		String[] names = downloads().list();
		Arrays.sort(names);
		// The two COFFEE_CAT entries sit at positions 0 and 3 yet become 1_ and 2_, so the
		// prefixes are not list positions; the empty URL and the missing image leave no file.
		assertArrayEquals(new String[] {"1_coffee_cat.png", "2_coffee_cat.png", "coffee_cat.png"}, names);
		assertArrayEquals(served(COFFEE_CAT), Files.readAllBytes(new File(downloads(), "2_coffee_cat.png").toPath()));
		assertFalse(new File(downloads(), "nothing.png").exists());
	}
}
