/*
 * Checks the main screen right after launch: the action bar shows, the drawer layout exists, the
 * tag and image lists are empty, and the signature-check dialog stays open.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.markupartist.android.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends ScoopTestBase {

	@Test
	public void launcherOpensMainScreenBehindTheSignatureCheck() throws Exception {
		MainActivity main = launch();

		assertTrue(main.getSupportActionBar().isShowing());
		// The cast fails with ClassCastException if that id names a view of another type.
		assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
		ListView tags = (ListView) main.findViewById(R.id.ListView_tag);
		assertEquals(0, tags.getAdapter().getCount());
		PullToRefreshListView images = (PullToRefreshListView) main.findViewById(R.id.ListView_pulltorefresh);
		// No search has run yet, so the image list has no rows.
		assertEquals(0, images.getAdapter().getCount());

		// The package's certificate is not the one apkcheck expects: its dialog stays in force.
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(check.isShowing());
		assertEquals("invalid apk", shadowOf(check).getMessage().toString());
	}
}
