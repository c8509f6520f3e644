/*
 * Tests of search tags: adding them through the drawer's dialog, then listing them, searching with
 * them, opening them and deleting them from the tag list's menu, and how ManageDataBase stores
 * them. addTag fills and confirms the add dialog, tags reads the texts the drawer shows, and
 * chooseTag picks a menu item for a row.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TagsTest extends ScoopTestBase {

	static void addTag(MainActivity main, String text) {
		main.findViewById(R.id.imageButton_AddTag).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText_tag)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
	}

	static List<String> tags(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.ListView_tag);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TagListItem) list.getAdapter().getItem(i)).text);
		}
		return texts;
	}

	static void chooseTag(MainActivity main, int position, int which) {
		choose((ListView) main.findViewById(R.id.ListView_tag), position, which);
	}

	@Test
	public void addListSearchOpenAndDeleteTags() throws Exception {
		MainActivity main = launch();
		addTag(main, "sunset");
		addTag(main, "cat");
		// A tag of only spaces is not added, and the list is sorted: cat comes before sunset
		// although it was added after it.
		addTag(main, "   ");
		assertEquals(Arrays.asList("cat", "sunset"), tags(main));

		// Menu item 0 searches with the tag and gives the same four results as a typed search.
		chooseTag(main, 0, 0);
		assertEquals("cat", main.currentQuery);
		assertEquals(4, main.listView.getAdapter().getCount());

		chooseTag(main, 0, 1);
		Intent inBox = shadowOf(main).getNextStartedActivity();
		assertEquals(InBoxActivity.class.getName(), inBox.getComponent().getClassName());
		assertEquals("cat", inBox.getStringExtra("tag"));

		String post = apiPosts("cat").getJSONObject(0).toString();
		// One collected post is stored under each tag, so the deletion of cat can be checked
		// against sunset, which must keep its post.
		db("addImageAutoCollectService", "cat", post);
		db("addImageAutoCollectService", "sunset", post);
		chooseTag(main, 0, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
		assertEquals(Arrays.asList("sunset"), tags(main));
		// Deleting the tag also drops its in-box, while sunset's still counts one image.
		assertNull(db("getInBox", "cat", "0"));
		assertEquals(1, db("getInBox", "sunset", "0").getInt("count"));
	}

	@Test
	public void tagsAreStoredEncryptedAndReadBackIntact() throws Exception {
		db("addTag", "夕焼け");
		Cursor row = ManageDataBase.DBOpenHelper.getInstance(app()).getWritableDatabase()
				.rawQuery("SELECT cipher FROM T_Record1", null);
		row.moveToFirst();
		byte[] cipher = row.getBlob(0);
		row.close();
		String plain = new JSONObject().put("tag", "夕焼け").toString();
		// Both byte strings are read as ISO-8859-1, one char per byte, so contains searches for
		// the plaintext bytes inside the stored blob.
		assertFalse(new String(cipher, StandardCharsets.ISO_8859_1)
				.contains(new String(plain.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
		// Decrypting with the MD5 of the same passphrase given to ManageDataBase gives back
		// exactly the UTF-8 JSON.
		assertArrayEquals(plain.getBytes(StandardCharsets.UTF_8),
				brnchr_Util.decodeAES(cipher, brnchr_Util.digestMd5("password")));

		JSONArray entries = db("getTags").getJSONArray("entries");
		assertEquals("夕焼け", entries.getJSONObject(0).getJSONObject("text").getString("tag"));
	}

	@Test
	public void closingOneStoreLeavesTheSharedDatabaseOpenForTheOthers() throws Exception {
		ManageDataBase dataBase = new ManageDataBase("password");
		ManageDataBase.RecordStore tags = dataBase.new RecordStore(app());
		// Closing one store must leave open the database that the other store uses, so the add and
		// select below still work.
		dataBase.new TagImageStore(app()).close();
		tags.add("tag", "{\"tag\":\"cat\"}");
		assertEquals(1, tags.selectAllRecords().length);
	}

	@Test
	public void getTagsSkipsRecordsThatAreNotTags() throws Exception {
		new ManageDataBase("password").new RecordStore(app()).add("note", "{\"tag\":\"hidden\"}");
		db("addTag", "cat");
		JSONObject tags = db("getTags");
		// The note record counts in count but is left out of entries, and the drawer lists only
		// the real tag.
		assertEquals(2, tags.getInt("count"));
		assertEquals(1, tags.getJSONArray("entries").length());

		MainActivity main = launch();
		assertEquals(Arrays.asList("cat"), tags(main));
	}
}
