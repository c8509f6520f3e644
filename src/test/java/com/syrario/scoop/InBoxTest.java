/*
 * Exercises InBoxActivity against rows written straight into the tag store: collect fills a tag's
 * in box, and open shows it and waits for the first page. The tests then pull the list, tap row
 * menus and pick options menu items. They pin down that a page holds 80 rows, that deletes and
 * clear-all keep the next page's offset right, and that one tag's actions leave other tags alone.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InBoxTest extends ScoopTestBase {

	/** Stores count posts in the tag's in box, oldest first, each with its own text. */
	static JSONObject[] collect(String tag, int count) throws Exception {
		JSONArray posts = apiPosts("");
		ManageDataBase.TagImageStore store = new ManageDataBase("password").new TagImageStore(app());
		JSONObject[] stored = new JSONObject[count];
		for (int i = 0; i < count; i++) {
			// Each API post is copied through its string form and given the text post i, and the
			// posts repeat in turn: with 7 API posts, post 9 copies API post 2, counted from 0.
			stored[i] = new JSONObject(posts.getJSONObject(i % posts.length()).toString()).put("text", "post " + i);
			store.add(tag, stored[i].toString());
		}
		return stored;
	}

	static InBoxActivity open(String tag) {
		InBoxActivity inBox = Robolectric.buildActivity(InBoxActivity.class,
				new Intent(app(), InBoxActivity.class).putExtra("tag", tag)).setup().get();
		drain();
		return inBox;
	}

	static boolean lists(ListAdapter list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// A row matches when its Title ends with CR LF followed by the text.
			if (((ListItem) list.getItem(i)).Title.endsWith("\r\n" + text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void showsTheNewest80AndPullLoadsTheNextPage() throws Exception {
		collect("cat", 81);
		collect("sunset", 1);
		InBoxActivity inBox = open("cat");
		ListAdapter list = inBox.listView.getAdapter();
		// With 81 stored, the newest 80 (post 1 to post 80) fill the first page, and post 0 waits
		// for a pull.
		assertEquals(80, list.getCount());
		assertTrue(lists(list, "post 80"));
		assertTrue(!lists(list, "post 0"));

		pull(inBox.listView);
		assertEquals(81, list.getCount());
		// The older page goes to the top of the list, and a third pull finds nothing more.
		assertTrue(((ListItem) list.getItem(0)).Title.endsWith("\r\npost 0"));

		pull(inBox.listView);
		assertEquals(81, list.getCount());
	}

	@Test
	public void imageMenuReservesDownloadsOpensSiteAndDeletes() throws Exception {
		collect("cat", 2);
		InBoxActivity inBox = open("cat");
		ListItem top = (ListItem) inBox.listView.getAdapter().getItem(0);

		// Row menu entries by index: 0 reserves, 1 downloads, 2 opens RefererUrl, 3 deletes; the
		// reserve box keeps the row's raw JSON under entry.
		choose(inBox.listView, 0, 0);
		JSONObject[] reserved = new ManageDataBase("password").new ReserveBoxStore(app()).selectAll("0");
		assertEquals(top.recordRawJsonStr, reserved[0].getJSONObject("entry").toString());

		choose(inBox.listView, 0, 1);
		// The saved file takes the last path segment of Url, under Scoop on external storage.
		String name = top.Url.substring(top.Url.lastIndexOf('/') + 1);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Scoop/" + name).length() > 0);

		choose(inBox.listView, 0, 2);
		assertEquals(top.RefererUrl, shadowOf(inBox).getNextStartedActivity().getDataString());

		choose(inBox.listView, 0, 3);
		assertEquals(1, inBox.listView.getAdapter().getCount());
		assertTrue(top != inBox.listView.getAdapter().getItem(0));
		assertEquals(1, db("getInBox", "cat", "0").getInt("count"));
	}

	@Test
	public void deletingAndClearingKeepTheNextPageInStep() throws Exception {
		collect("cat", 81);
		InBoxActivity inBox = open("cat");
		// Deleting one of the 80 shown rows leaves 80 in the store; the pull must then fetch only
		// post 0, giving 80 again, so the page offset follows the delete.
		choose(inBox.listView, 0, 3);
		pull(inBox.listView);
		assertEquals(80, inBox.listView.getAdapter().getCount());
		assertTrue(lists(inBox.listView.getAdapter(), "post 0"));

		confirm(inBox, R.id.menu_clear_all);
		collect("cat", 2);
		// After clear-all the offset starts over, so both fresh posts arrive on the next pull.
		pull(inBox.listView);
		assertEquals(2, inBox.listView.getAdapter().getCount());
	}

	@Test
	public void closingWhileThePageLoadsDismissesItsDialog() throws Exception {
		collect("cat", 2);
		closeWhileLoading(Robolectric.buildActivity(InBoxActivity.class,
				new Intent(app(), InBoxActivity.class).putExtra("tag", "cat")));
	}

	@Test
	public void clearAllEmptiesOnlyThisTagsInBox() throws Exception {
		collect("cat", 3);
		collect("sunset", 1);
		InBoxActivity inBox = open("cat");
		confirm(inBox, R.id.menu_clear_all);
		assertEquals(0, inBox.listView.getAdapter().getCount());
		assertNull(db("getInBox", "cat", "0"));
		assertEquals(1, db("getInBox", "sunset", "0").getInt("count"));
	}

	@Test
	public void menuOpensScreensAndLinksAndUpCloses() throws Exception {
		InBoxActivity inBox = open("cat");
		assertEquals(ReserveBoxActivity.class.getName(), started(inBox, R.id.menu_reserved).getComponent().getClassName());
		assertSettingsLinksAndUp(inBox);
	}
}
