/*
 * Robolectric tests of the push ad that MainActivity's close sets up. Each test goes through
 * startCloseAndWait: it launches MainActivity, confirms the back-key dialog, drives pause, stop
 * and destroy by hand, then moves the main looper clock past the one-hour delay and returns
 * whatever notifications exist. Tests then open a notification's saved intent as AppOfferActivity
 * and check its fields, pictures, buttons and the activation reported to the server's activations
 * list. The notification manager is shared across calls within a test, so a test that closes the
 * app more than once clears it in between.
 */
package com.evroren.beautifulphotodesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.common.PushAdInfo;
import android.common.appoffer.AppOfferActivity;
import android.common.appoffer.AppOffersActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The push ad MainActivity's onDestroy asks for, and the screen its notification opens. */
public class PushAdTest extends HostTest {

	/**
	 * Fetched afresh from the app on each call; the shadow of this manager is what every check on
	 * shown notifications reads.
	 */
	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Starts MainActivity, leaves it by back → 确定 as Android would, and lets the push delay (1 h) pass. */
	private List<Notification> startCloseAndWait() throws Exception {
		MainActivity main = launchMain();
		run(1000);
		// The back key only asks; the push is not set up until the dialog's positive button
		// finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(20);
		assertTrue(main.isFinishing());
		// Finishing does not run the later lifecycle callbacks under Robolectric, so the test
		// drives pause, stop and destroy itself; without onDestroy no push would be scheduled.
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnDestroy(main);
		// Idling 59 of the 60 minutes and asserting zero proves the push is not shown early; this
		// assertion also needs the manager to be empty on entry, so callers cancel earlier
		// notifications first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		run(1000);
		assertEquals(0, shadowOf(nm()).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// The result of runUntil is not asserted, so when no push comes the method waits up to
		// 3000 and returns an empty list, and callers check the size themselves.
		runUntil(() -> shadowOf(nm()).size() > 0, 3000);
		return shadowOf(nm()).getAllNotifications();
	}

	private AppOfferActivity open(Notification n) {
		// The notification's PendingIntent is replayed by taking its saved Intent and running
		// AppOfferActivity through setup (create, start, resume), as a tap would.
		return Robolectric.buildActivity(AppOfferActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}

	/**
	 * A negative item searches the given view itself; otherwise it searches only the child at that
	 * index, as for a row of the recommended list.
	 */
	private static String text(ViewGroup row, int item, int id) {
		return ((TextView) (item < 0 ? row : row.getChildAt(item)).findViewById(id)).getText().toString();
	}

	@Test
	public void pushAdAfterCloseOpensItsPage() throws Exception {
		List<Notification> shown = startCloseAndWait();
		assertEquals(1, shown.size());
		// 301 is the pushId of the first entry in the server's push table, which is also the
		// notification id.
		Notification n = shadowOf(nm()).getNotification(301);
		assertEquals(R.drawable.android_ad_push1, n.icon);
		assertEquals("开心消消乐", shadowOf(n).getContentTitle());
		assertEquals("轻松消除，快乐无限", shadowOf(n).getContentText());

		AppOfferActivity page = open(n);
		ViewGroup root = page.findViewById(android.R.id.content);
		assertEquals("开心消消乐", text(root, -1, R.id.android_ad_txtName));
		// The size label is the ad's size field "48KB" with the prefix "大小:".
		assertEquals("大小:48KB", text(root, -1, R.id.android_ad_txtSize));
		assertEquals("轻松消除，快乐无限", text(root, -1, R.id.android_ad_txtMemo));
		assertEquals("轻松消除，快乐无限，免费下载。", text(root, -1, R.id.android_ad_txtDetail));
		// Each pair is a view id and the expected bitmap width: 72 for a logo, 240 for a detail
		// picture, the sizes the server draws; runUntil polls because the images can arrive after
		// setup.
		int[][] pictures = { { R.id.android_ad_imgIcon, 72 }, { R.id.android_ad_leftImage, 240 }, { R.id.android_ad_rightImage, 240 } };
		for (int[] picture : pictures) {
			ImageView view = page.findViewById(picture[0]);
			assertTrue(runUntil(() -> view.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == picture[1], 5000));
		}
		ViewGroup others = page.findViewById(R.id.android_ad_moveRecommend);
		// The two other push ads (302 and 303) fill the recommended row, in table order.
		assertEquals(2, others.getChildCount());
		assertEquals("相册管家", text(others, 0, R.id.android_ad_txtName));
		assertEquals("WiFi助手", text(others, 1, R.id.android_ad_txtName));

		page.findViewById(R.id.android_ad_btnDownload1).performClick();
		assertTrue(page.isFinishing());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/com.standin.match.apk");
		// 48 * 1024 = 49152 bytes, the full body the server sends for every known package.
		assertTrue(runUntil(() -> apk.length() == 48 * 1024, 10000));
		// its finished notification opens the installer; the install is reported as this push's
		Predicate<Notification> finished = x -> x.icon == android.R.drawable.stat_sys_download_done;
		assertTrue(runUntil(() -> shadowOf(nm()).getAllNotifications().stream().anyMatch(finished), 5000));
		Notification done = shadowOf(nm()).getAllNotifications().stream().filter(finished).findFirst().get();
		Robolectric.buildActivity(AppOffersActivity.class, shadowOf(done.contentIntent).getSavedIntent()).setup();
		install("com.standin.match", "开心消消乐");
		// The activation is reported with type=2 and the push's id, not an adId.
		assertTrue(runUntil(() -> server.ads.activations.equals(List.of("type=2&pushId=301")), 10000));

		page = open(n);
		page.findViewById(R.id.android_ad_btnMore).performClick();
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(AppOffersActivity.class.getName(), more.getComponent().getClassName());
		// The extra defaults to true here, so the check passes only if the page sets it to false
		// explicitly.
		assertFalse(more.getBooleanExtra("showPoints", true));

		page = open(n);
		page.findViewById(R.id.android_ad_btnClose).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void eachAdPushedOnceAndNotBeforeTheInterval() throws Exception {
		server.ads.openType = 1;
		startCloseAndWait();
		// the ad opened from the recommended row counts as pushed too; with open type 1 it opens its page
		AppOfferActivity page = open(shadowOf(nm()).getNotification(301));
		// Later calls to startCloseAndWait assert an empty manager after 59 minutes, so this
		// notification must be cleared first.
		nm().cancelAll();
		((ViewGroup) page.findViewById(R.id.android_ad_moveRecommend)).getChildAt(0)
				.findViewById(R.id.android_ad_btnDownload).performClick();
		assertTrue(page.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AppOfferActivity.class.getName(), next.getComponent().getClassName());
		// The first row is ad 302; with open type 1 its download button opens that ad's own page,
		// and its data extra carries the PushAdInfo.
		assertEquals("相册管家", ((PushAdInfo) next.getSerializableExtra("data")).title);

		// pushed at 1 h; closes at 1 h, 47 h (too soon) and 49 h
		assertEquals(0, startCloseAndWait().size());
		ShadowSystemClock.advanceBy(Duration.ofHours(45));
		assertEquals(0, startCloseAndWait().size());
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		List<Notification> shown = startCloseAndWait();
		assertEquals(1, shown.size());
		// 303 is the only one of the three ads neither pushed (301) nor opened from the row (302).
		assertEquals("WiFi助手", shadowOf(shown.get(0)).getContentTitle());
	}

	@Test
	public void failedFetchIsNoPush() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// With the proxy port set to 1 the fetch for the push fails, and the assertion shows no
		// notification follows.
		System.setProperty("http.proxyPort", "1");
		assertEquals(0, startCloseAndWait().size());
		System.setProperty("http.proxyPort", port);
		// After the port is restored the next close still pushes the first ad, so the failed
		// attempt did not count it as pushed.
		assertEquals("开心消消乐", shadowOf(startCloseAndWait().get(0)).getContentTitle());
	}
}
