/*
 * Exercises the banner that DesignerActivity shows, running on the host that HostTest sets up.
 * Each test launches MainActivity and waits for two things: the designer grid holds six frames,
 * and the SDK has requested its offers list. It then opens the first frame in DesignerActivity and
 * reaches the ad view inside R.id.adlayout. The tests cover the rotation of ads, their look,
 * tap-to-download and shutdown, then the points dialog that hides the banner for 100 points, and
 * finally an empty ad list.
 */
package com.evroren.beautifulphotodesigner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.common.appoffer.AppOffersActivity;
import android.common.appoffer.PointHelper;
import android.common.UpdatePointsLinstener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The banner MyAD puts into DesignerActivity, and paying points to remove it. */
public class BannerTest extends HostTest {

	/**
	 * Set by designerBanner. It is kept as a controller rather than the activity, so a test can
	 * pause, stop and destroy the screen.
	 */
	private ActivityController<DesignerActivity> designer;

	/** DesignerActivity as the designer grid starts it, once the SDK has fetched its ads; its AdView. */
	private ViewGroup designerBanner() throws Exception {
		MainActivity main = launchMain();
		GridView grid = main.findViewById(R.id.gridview_designer);
		// Waiting for the /ads/offers.jsp request means the SDK has asked for its ads before
		// DesignerActivity is created.
		assertTrue(runUntil(() -> grid.getCount() == 6
				&& server.ads.requests.stream().anyMatch(u -> u.contains("/ads/offers.jsp")), 20000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The grid click only records the intent in the shadow application.
		// buildActivity(...).setup() is what creates, starts and resumes DesignerActivity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		designer = Robolectric.buildActivity(DesignerActivity.class, intent).setup();
		// The ad view is the first child of R.id.adlayout, and the banner is the ad view's first
		// child. The tests then reach the icon, title, description and close button by the plain
		// ids 1 to 4.
		return (ViewGroup) ((ViewGroup) designer.get().findViewById(R.id.adlayout)).getChildAt(0);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void bannerShowsAdsInTurnAndTapDownloadsTheApp() throws Exception {
		ViewGroup adView = designerBanner();
		ViewGroup banner = (ViewGroup) adView.getChildAt(0);
		assertTrue(runUntil(() -> text(adView, 2).equals("天气助手"), 3000));
		assertEquals("每天准时播报天气", text(adView, 3));
		// The banner height is 50 dp in pixels: density 1.0 gives 50, and density 1.5 gives 75.
		assertEquals(Math.round(50 * app.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);
		assertTrue(runUntil(() -> text(adView, 2).equals("随手记账"), 10000));
		// The extra 600 ms lets the incoming transition finish before the description and colours
		// are read.
		run(600);
		assertEquals("记账从未如此简单", text(adView, 3));
		assertEquals(72, ((BitmapDrawable) ((ImageView) adView.findViewById(1)).getDrawable()).getBitmap().getWidth());
		assertEquals(Color.WHITE, ((TextView) adView.findViewById(2)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) adView.findViewById(3)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((ColorDrawable) banner.getBackground()).getColor());
		// each ad: the old one animates out, then the new one in with the same kind of transition
		List<Animation> transitions = shadowOf(banner).getAnimations();
		// Two changes of ad, each with an out and an in animation, give four. i & 2 maps indexes 0
		// and 1 to 0, and 2 and 3 to 2, so each in-animation must match the class of its
		// out-animation.
		assertEquals(4, transitions.size());
		for (int i = 0; i < 4; i++) {
			assertTrue(transitions.get(i).hasEnded());
			assertEquals(transitions.get(i & 2).getClass(), transitions.get(i).getClass());
		}

		banner.getChildAt(0).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "download/com.standin.ledger.apk");
		// Tapping the ad downloads its app into download/ on the card. The file is complete at 48
		// KB, which is 49152 bytes.
		assertTrue(runUntil(() -> apk.length() == 48 * 1024, 10000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(runUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "随手记账".equals(
				shadowOf(n).getContentTitle()) && "下载完成,点击安装".equals(shadowOf(n).getContentText())), 3000));
		// the banner's refresh thread ends with the screen
		designer.pause().stop().destroy();
		// The private scheduler is read by reflection. awaitTermination is true only if the
		// executor was shut down and drained within 5 s, so destroying the screen must stop it.
		Field scheduler = banner.getClass().getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		assertTrue(((ExecutorService) scheduler.get(banner)).awaitTermination(5, TimeUnit.SECONDS));
	}

	/**
	 * Opens the dialog with the close button (id 4). Its message must end with the current point
	 * balance.
	 */
	private static AlertDialog adFreeDialog(ViewGroup adView, int points) {
		adView.findViewById(4).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("去广告", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("您当前积分为：" + points));
		return dialog;
	}

	/**
	 * Taps one button and checks whether it started the offers wall with showPoints set. run(100)
	 * lets a posted start happen first.
	 */
	private void click(AlertDialog dialog, int which, boolean offersWall) throws Exception {
		dialog.getButton(which).performClick();
		run(100);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(offersWall, started != null);
		if (offersWall) {
			assertEquals(AppOffersActivity.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("showPoints", false));
		}
	}

	@Test
	public void adFreeCostsHundredPointsAndLasts() throws Exception {
		ViewGroup adView = designerBanner();
		assertTrue(runUntil(() -> text(adView, 2).length() > 0, 3000));
		PointHelper points = PointHelper.getInstanse(app);
		// 99 points is one short. Neutral opens the wall, negative only closes the dialog, and
		// positive toasts that points are lacking, opens the wall and leaves the banner visible.
		points.awardPoints("test", 99, null);
		click(adFreeDialog(adView, 99), AlertDialog.BUTTON_NEUTRAL, true);
		click(adFreeDialog(adView, 99), AlertDialog.BUTTON_NEGATIVE, false);
		click(adFreeDialog(adView, 99), AlertDialog.BUTTON_POSITIVE, true);
		assertEquals("积分不足,请下载应用免费获取积分", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, adView.getVisibility());

		points.awardPoints("test", 1, null);
		// At exactly 100 the purchase succeeds without the wall. After 600 ms the banner has slid
		// away with a TranslateAnimation and is GONE.
		click(adFreeDialog(adView, 100), AlertDialog.BUTTON_POSITIVE, false);
		assertEquals("去广告成功！", ShadowToast.getTextOfLatestToast());
		run(600);
		assertEquals(View.GONE, adView.getVisibility());
		assertTrue(shadowOf(adView).getAnimations().get(0) instanceof TranslateAnimation);
		int[] left = new int[1];
		points.getPoints(new UpdatePointsLinstener() {
			public void getUpdatePoints(String name, int total) {
				left[0] = total;
			}

			public void getUpdatePointsFailed(String name) {
			}
		});
		// Paying 100 of 100 points leaves a balance of 0.
		assertEquals(0, left[0]);
		// the next start: no banner
		assertEquals(View.GONE, designerBanner().getVisibility());
	}

	@Test
	public void noAdsLeavesTheBannerClosed() throws Exception {
		// With an empty ad list the banner never opens: its inner view keeps height 0 and the
		// title stays empty after a second.
		server.ads.emptyAds = true;
		ViewGroup adView = designerBanner();
		run(1000);
		assertEquals(0, adView.getChildAt(0).getHeight());
		assertEquals("", text(adView, 2));
	}
}
