/*
 * Robolectric tests of the SDK work that starts with MainActivity: the update check, with its
 * dialog, its download notification and the installer intent that notification leads to, and the
 * caching of banner ads, offers and the showAd switch at start. Each test reads results from
 * shared state (shown dialogs, notifications, files, preferences, the server's request list),
 * polling with runUntil because the SDK answers later.
 */
package com.evroren.beautifulphotodesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.common.AdInfo;
import android.common.AppConnect;
import android.common.appoffer.AppOffersActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The SDK core's jobs from the app's start: the update check and the ads fetched at start. */
public class SdkCoreTest extends HostTest {

	/**
	 * Returns the first shown AlertDialog whose title starts with the update prefix, or null if
	 * none is shown; String.valueOf turns a null title into "null" so the check cannot throw.
	 */
	private static AlertDialog updateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("更新提示"))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void newerVersionOffersUpdateThatDownloadsAndOpensTheInstaller() throws Exception {
		launchMain();
		assertTrue(runUntil(() -> updateDialog() != null, 10000));
		ShadowAlertDialog dialog = shadowOf(updateDialog());
		// The server's default updateVersionCode is 2, so softVer comes back as "2.0" and appears
		// after the prefix.
		assertEquals("更新提示:2.0", dialog.getTitle().toString());
		assertEquals("1.新增多款相框\n2.修复已知问题", dialog.getMessage().toString());
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// A one-element array lets the polling lambda store the match, since a lambda cannot
		// assign a local variable.
		Notification[] done = new Notification[1];
		assertTrue(runUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if ("下载完成,点击安装".equals(String.valueOf(n.tickerText)))
					done[0] = n;
			return done[0] != null;
		}, 10000));
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + app.getPackageName() + ".apk");
		assertEquals(48 * 1024, apk.length());
		// Only create is run: the installer intent is started while the activity is being created,
		// and getNextStartedActivity picks it up.
		Robolectric.buildActivity(AppOffersActivity.class, shadowOf(done[0].contentIntent).getSavedIntent()).create();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void noNewerVersionShowsNoDialogAndNoServerFails() throws Exception {
		// With the server reporting version 1, no newer version exists, so no dialog should
		// appear.
		server.ads.updateVersionCode = 1;
		MainActivity main = launchMain();
		assertTrue(runUntil(() -> server.ads.requests.stream().anyMatch(r -> r.contains("/ads/update.jsp")), 10000));
		// The extra wait after the update request is seen gives a late dialog time to show before
		// asserting it is absent.
		run(500);
		assertNull(updateDialog());
		// 9 is a sentinel that neither outcome uses; each callback overwrites its own slot.
		int[] status = { 9, 9 };
		AppConnect.getInstance(app).update(main, s -> status[0] = s);
		assertTrue(runUntil(() -> status[0] != 9, 10000));
		System.setProperty("http.proxyPort", "1");
		AppConnect.getInstance(app).update(main, s -> status[1] = s);
		assertTrue(runUntil(() -> status[1] != 9, 10000));
		// 1 is the result when the server answers with no newer version, and -1 when the request
		// fails because the proxy port is 1.
		assertArrayEquals(new int[] { 1, -1 }, status);
		assertNull(AppConnect.getInstance(app).updateInfo);
	}

	@Test
	public void startCachesAdsAndOffersAndTheShowAdSwitchHidesRecommend() throws Exception {
		server.ads.showAd = false;
		MainActivity main = launchMain();
		File offers = app.getFileStreamPath("offers.json");
		SharedPreferences prefs = app.getSharedPreferences("AdConfig", 0);
		// Both conditions are needed: the offers file and the showAd preference are written by
		// separate fetches.
		assertTrue(runUntil(() -> offers.exists() && !prefs.getBoolean("showAd", true), 10000));
		List<?> ads = AppConnect.getInstance(app).getAdInfos();
		// Three entries, the banner table, with 101 (天气助手) first.
		assertEquals(3, ads.size());
		assertEquals("天气助手", ((AdInfo) ads.get(0)).title);
		assertTrue(new String(Files.readAllBytes(offers.toPath()), "UTF-8").contains("象棋残局"));
		// 5 is the adVer2 value the offers path returns.
		assertEquals(5, prefs.getInt("offerVersion", 0));

		GridView grid = main.findViewById(R.id.gridview_designer);
		assertTrue(runUntil(() -> grid.getCount() > 0, 10000));
		grid.performItemClick(grid, 0, 0);
		// The grid item starts DesignerActivity for a result; its intent is rebuilt and set up so
		// the recommend view can be checked.
		Intent design = shadowOf(main).getNextStartedActivityForResult().intent;
		DesignerActivity designer = Robolectric.buildActivity(DesignerActivity.class, design).setup().get();
		assertEquals(View.GONE, designer.findViewById(R.id.tv_recommend).getVisibility());
		// A fresh MainActivity reads the same cached switch and hides its recommend view too.
		assertEquals(View.GONE, launchMain().findViewById(R.id.tv_recommend).getVisibility());
	}
}
