/*
 * Checks what MainActivity does with the server.json that StubServer serves: the actvads a code
 * picks between loading an interstitial (A) and showing a notice in the device's language (W).
 * Other tests cover the options menu, the drawer toggle and the credit page. serverSays replaces
 * the served file for one test, serverWith builds it from the default file with only the a code
 * changed, and launch starts the app as the launcher does and waits for its tasks.
 */
package com.syrario.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends ScoopTestBase {

	void serverSays(String json) throws Exception {
		// serverData makes a fresh data folder on each call, and TemporaryFolder refuses a second
		// folder with that name, so a test can call this only once.
		Files.write(new File(serverData(), "server.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void activeAdALoadsAndShowsTheInterstitial() throws Exception {
		serverSays("{\"actvads\":{\"a\":\"A\"}}");
		launch();
		assertEquals("Loading ad…", ShadowToast.getTextOfLatestToast());
		assertTrue(latestDialog().isShowing());
		assertEquals("Ad", title(latestDialog()));
	}

	String serverWith(String activeAd) throws Exception {
		// Reads the project's default file, not the per-test copy; replace needs the exact text
		// "a": "N", and any other spacing leaves the file unchanged.
		return new String(Files.readAllBytes(new File("stubs/data/server.json").toPath()), StandardCharsets.UTF_8)
				.replace("\"a\": \"N\"", "\"a\": \"" + activeAd + "\"");
	}

	@Test
	@Config(qualifiers = "de")
	public void activeAdWShowsTheNoticeInTheDeviceLanguage() throws Exception {
		// The de qualifier sets the device locale, so the German notice strings are expected.
		serverSays(serverWith("W"));
		MainActivity main = launch();
		AlertDialog notice = latestDialog();
		assertEquals("Neuigkeiten", title(notice));
		assertEquals("Eine neue Version ist da.", shadowOf(notice).getMessage().toString());
		// The positive button opens the notice link with ACTION_VIEW; drain lets the click's work
		// finish before the started activity is read.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://server.example/app/notice", open.getDataString());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanDeviceGetsTheKrNotice() throws Exception {
		serverSays(serverWith("W"));
		launch();
		assertEquals("소식", title(latestDialog()));
	}

	@Test
	public void failedNoticeShowsNoDialog() throws Exception {
		serverSays("{\"actvads\":{\"a\":\"W\"}}");
		launch();
		// Without notice content in the answer, the latest dialog is still the one titled Alert!,
		// so no notice dialog was added.
		assertEquals("Alert!", title(latestDialog()));
	}

	@Test
	@Config(qualifiers = "it")
	public void otherLanguagesGetTheEnglishNotice() throws Exception {
		serverSays(serverWith("W"));
		MainActivity main = launch();
		AlertDialog notice = latestDialog();
		assertEquals("News", title(notice));
		// The negative button only dismisses: the dialog closes and no activity starts.
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drain();
		assertFalse(notice.isShowing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void closingBeforeTheServerAnswersShowsNoNotice() throws Exception {
		serverSays(serverWith("W"));
		// The activity is destroyed while its tasks are held, so the server answer arrives after
		// destroy and must add no notice.
		whileTasksWait(() -> Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy());
		assertEquals("Alert!", title(latestDialog()));
	}

	@Test
	public void optionsMenuOpensScreensAndLinks() throws Exception {
		MainActivity main = launch();
		assertEquals(ReserveBoxActivity.class.getName(), started(main, R.id.menu_reserved).getComponent().getClassName());
		assertEquals(PreferenceSettingActivity.class.getName(), started(main, R.id.menu_setting).getComponent().getClassName());
		assertEquals(CreditActivity.class.getName(), started(main, R.id.menu_credit).getComponent().getClassName());
		assertEquals("http://play.google.com/store/apps/developer?id=ExampleDeveloper",
				started(main, R.id.menu_more_apps).getDataString());
		assertEquals("https://play.google.com/store/apps/details?id=com.syrario.scoop",
				started(main, R.id.menu_review).getDataString());
		assertEquals("https://twitter.com/example_account", started(main, R.id.menu_twitter).getDataString());
		// Tell-a-friend sends the text_recommend string as the EXTRA_TEXT of an ACTION_SEND
		// intent.
		Intent share = started(main, R.id.menu_tell_a_friend);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getText(R.string.text_recommend).toString(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Robolectric draws no frames; on a phone each frame calls computeScroll while the drawer slides. */
	static void slide(DrawerLayout drawer) {
		// 60 frames of 16 ms add up to 960 ms of clock, and the asserts below need the slide to
		// have settled by then.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void drawerToggleOpensAndClosesTheDrawer() throws Exception {
		MainActivity main = launch();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		shadowOf(main).clickMenuItem(android.R.id.home);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		shadowOf(main).clickMenuItem(android.R.id.home);
		slide(drawer);
		// isDrawerVisible is false only once the drawer is fully hidden, a stricter check than
		// isDrawerOpen.
		assertFalse(drawer.isDrawerVisible(GravityCompat.START));
	}

	@Test
	public void creditScreenShowsTheCreditPage() throws Exception {
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		WebView web = (WebView) credit.findViewById(R.id.WebView_Help);
		assertEquals("file:///android_asset/credit.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream page = credit.getAssets().open("credit.html")) {
			// The \A delimiter makes Scanner return the whole asset as one token.
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h1>Scoop</h1>"));
		}
	}
}
