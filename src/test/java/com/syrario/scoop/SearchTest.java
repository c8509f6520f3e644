/*
 * Robolectric tests of image search on the main screen, run against the stub search server. A
 * query fills the list newest first with thumbnails, and a recycled row keeps its own thumbnail. A
 * blank query changes nothing, and pulling the list fetches new posts at most once in ten seconds.
 * Turning safe search off lists more posts, a failed request leaves the list alone, and the row
 * menu reserves, downloads, opens and removes an image. The helpers drive the SearchView and read
 * rows straight from the list's adapter, and addPost edits the server's posts.json between
 * requests so that a later request finds new posts.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends ScoopTestBase {

	/**
	 * Expands the search view and gives its text field the focus, then submits the query; setQuery
	 * with true fires the submit listener just as the search key would, and drain follows before
	 * the caller reads the list.
	 */
	static void search(MainActivity main, String query) {
		main.mSearchView.setIconified(false);
		// On a phone the search text has the focus while the user types; Robolectric keeps it apart.
		shadowOf(main).setCurrentFocus(main.mSearchView.findFocus());
		main.mSearchView.setQuery(query, true);
		drain();
	}

	static ListItem row(MainActivity main, int position) {
		return (ListItem) main.listView.getAdapter().getItem(position);
	}

	static int rows(MainActivity main) {
		return main.listView.getAdapter().getCount();
	}

	/**
	 * Appends a copy of the first post with new text and media, so user, date, sizes and other
	 * fields match that post. Copying through toString gives a separate object, so the puts leave
	 * post 0 unchanged. posts.json must already hold at least one post, or getJSONObject(0)
	 * throws.
	 */
	static void addPost(File data, String text, String media) throws Exception {
		File posts = new File(data, "posts.json");
		JSONArray all = new JSONArray(new String(Files.readAllBytes(posts.toPath()), StandardCharsets.UTF_8));
		all.put(new JSONObject(all.getJSONObject(0).toString()).put("text", text).put("media", media));
		Files.write(posts.toPath(), all.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
	}

	@Test
	public void queryListsTheApiResultsNewestOnTopWithThumbnails() throws Exception {
		MainActivity main = launch();
		search(main, "cat");

		// Five safe posts hold "cat"; the repost of cat_box shares its URL and is left out.
		assertEquals(4, rows(main));
		ListItem top = row(main, 0);
		assertEquals("@emi\r\nThu Dec 11 08:12:27 +0000 2026\r\nMorning coffee and a cat", top.Title);
		assertEquals("http://driftpic-api.example:8087/media/coffee_cat.png", top.Url);
		assertEquals("http://photos.example/coffee_cat", top.RefererUrl);
		assertEquals("1024", top.Width);
		assertEquals("768", top.Height);
		assertEquals("http://driftpic-api.example:8087/media/cat_keyboard.png", row(main, 3).Url);

		// Thumbnails arrive from background loads, so the test polls the cache until the top row's
		// thumbnail shows up instead of checking once.
		waitFor(() -> ImageCache.getImage(top.Thumbnail_Url) != null);
	}

	@Test
	public void aRecycledRowShowsOnlyItsNewItem() throws Exception {
		MainActivity main = launch();
		ListItem cached = new ListItem();
		cached.Title = "cached";
		cached.Thumbnail_Url = "http://driftpic-api.example:8087/media/coffee_cat.png:thumb";
		ListItem loading = new ListItem();
		loading.Title = "loading";
		loading.Thumbnail_Url = "http://driftpic-api.example:8087/media/cat_box.png:thumb";
		Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageCache.setImage(cached.Thumbnail_Url, image);
		ListItemAdapterClass adapter = new ListItemAdapterClass(main, 0, Arrays.asList(cached, loading));

		// A null convertView makes the adapter build a new row; passing that row back in the later
		// calls imitates ListView recycling it.
		View row = adapter.getView(0, null, main.listView);
		TextView title = (TextView) row.findViewById(R.id.Title);
		adapter.getView(1, row, main.listView);
		assertEquals("loading", title.getText().toString());

		// The row is bound back to the first item before the second item's fetch is drained; once
		// that thumbnail lands in the cache, the row must still show the first title and the
		// cached 1x1 bitmap, not the late image.
		adapter.getView(0, row, main.listView);
		drain();
		assertNotNull(ImageCache.getImage(loading.Thumbnail_Url));
		assertEquals("cached", title.getText().toString());
		assertSame(image, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.Thumbnail_image)).getDrawable()).getBitmap());
	}

	@Test
	public void emptyQueryDoesNothing() throws Exception {
		MainActivity main = launch();
		search(main, "cat");
		// A query of only spaces is reported as handled yet neither reloads the list nor replaces
		// currentQuery.
		assertTrue(main.mOnQueryTextListener.onQueryTextSubmit("   "));
		drain();
		assertEquals(4, rows(main));
		assertEquals("cat", main.currentQuery);
	}

	@Test
	public void pullLoadsTheNextPageAtMostOnceInTenSeconds() throws Exception {
		File data = serverData();
		MainActivity main = launch();
		search(main, "cat");
		addPost(data, "A new cat on the roof", "cat_roof");

		pull(main.listView);
		assertEquals(5, rows(main));
		assertEquals("http://driftpic-api.example:8087/media/cat_roof.png", row(main, 0).Url);

		addPost(data, "Another cat, a minute later", "cat_minute");
		// This pull comes within ten seconds of the last one, so the post just added stays
		// unlisted: still five rows.
		pull(main.listView);
		assertEquals(5, rows(main));

		// Moving lastRefreshTime back 10000 ms makes the last refresh look ten seconds old, so the
		// next pull goes through and puts the sixth post on top.
		main.lastRefreshTime -= 10000;
		pull(main.listView);
		assertEquals(6, rows(main));
		assertEquals("http://driftpic-api.example:8087/media/cat_minute.png", row(main, 0).Url);
	}

	@Test
	public void safeSearchOffSendsS0AndListsSensitivePosts() throws Exception {
		brnchr_Util.setPreferenceString(app(), "driftpic_safesearch", "off");
		MainActivity main = launch();
		// With the preference off the search goes out with s=0, which makes the stub server also
		// return the sensitive post: five rows instead of four, that post second.
		search(main, "cat");
		assertEquals(5, rows(main));
		assertEquals("http://driftpic-api.example:8087/media/cat_sensitive.png", row(main, 1).Url);
	}

	@Test
	public void serverErrorLeavesTheListAsItIs() throws Exception {
		File data = serverData();
		MainActivity main = launch();
		search(main, "cat");

		// Without posts.json the server's read throws and it answers 500; the refresh window is
		// reopened so that the pull really sends that request.
		assertTrue(new File(data, "posts.json").delete());
		main.lastRefreshTime -= 10000;
		pull(main.listView);
		assertEquals(4, rows(main));
	}

	@Test
	public void imageMenuReservesDownloadsOpensSiteAndRemoves() throws Exception {
		MainActivity main = launch();
		search(main, "cat");
		ListItem top = row(main, 0);

		// Reserving the same row twice still stores a single entry, which holds the row's raw
		// JSON.
		choose(main.listView, 0, 0);
		choose(main.listView, 0, 0);
		JSONObject[] reserved = new ManageDataBase("password").new ReserveBoxStore(app()).selectAll("0");
		assertEquals(1, reserved.length);
		assertEquals(top.recordRawJsonStr, reserved[0].getJSONObject("entry").toString());

		// The second item downloads the image: the Downloading dialog is closed when it ends, the
		// file under Scoop on external storage matches the served bytes, and one PNG entry for
		// that path is recorded in LegacyMediaStore.inserts.
		choose(main.listView, 0, 1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading", shadowOf(progress).getTitle().toString());
		assertFalse(progress.isShowing());
		File file = new File(Environment.getExternalStorageDirectory(), "Scoop/coffee_cat.png");
		try (InputStream served = new URL(top.Url).openStream()) {
			assertArrayEquals(readAll(served), Files.readAllBytes(file.toPath()));
		}
		ContentValues media = LegacyMediaStore.inserts.get(0);
		assertEquals(file.getPath(), media.getAsString("_data"));
		assertEquals("image/png", media.getAsString("mime_type"));

		choose(main.listView, 0, 2);
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://photos.example/coffee_cat", site.getDataString());

		// The fourth item removes the row: three rows remain and the old top row no longer sits at
		// position 0.
		choose(main.listView, 0, 3);
		assertEquals(3, rows(main));
		assertFalse(top == row(main, 0));
	}

	/**
	 * Reads in 4096-byte chunks; read on a non-empty buffer returns -1 at the end and never 0, so
	 * the > 0 check stops only there.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
