/*
 * Robolectric tests that drive AppOffersActivity, DownloadTask, InstallReceiver and sign-in
 * through what the user sees: list rows, dialogs, toasts, notifications and preferences. The
 * server object from HostTest shapes the answers through its ads fields: emptyAds for an empty
 * list, apkCut for a latch released to break the APK download after half, and activations for the
 * reported installs. The helpers at the end read the screen. rows renders each list entry through
 * the adapter and flattens the visible texts, notes flattens notifications to title and text, and
 * noteIntent is what tapping the first notification would start.
 */
package android.common.appoffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.common.AdInfo;
import android.common.AppConnect;
import android.common.AppInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroren.beautifulphotodesigner.HostTest;
import com.evroren.beautifulphotodesigner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class AppOffersTest extends HostTest {

	private static final String WEATHER = "com.standin.weather", WORDS = "com.standin.words";

	/** No update dialog. */
	@Before
	public void setUp() {
		server.ads.updateVersionCode = 1;
	}

	@Test
	public void recommendListShowsTheAdsAndOffersRetryOrLeaveOnAnEmptyAnswer() throws Exception {
		server.ads.emptyAds = true;
		install(WEATHER, "天气助手");
		launchMain().findViewById(R.id.tv_recommend).performClick();
		// The main screen's recommend entry starts the list; the started intent is opened by hand,
		// answered empty first, then retried.
		Activity list = leaveThenRetry(shadowOf(app).getNextStartedActivity(), "获取推荐列表失败，请重试!");
		assertTrue(runUntil(() -> rows(list).size() == 3, 20000));
		// The installed WEATHER app shows 打开 (open), while the others show 安装 (install).
		assertTrue(rows(list).containsAll(List.of("天气助手|每天准时播报天气|打开|", "随手记账|记账从未如此简单|安装|",
				"口袋手电|一键点亮黑夜|安装|")));
		ImageView icon = row(list, "com.standin.ledger").findViewById(R.id.icon);
		// The icon loads after the rows, so it is polled separately.
		assertTrue(runUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 72, 20000));
		list.findViewById(R.id.btnBack).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void pointsWallShowsPointsSignTasksAndOffers() throws Exception {
		// ledger is installed and already signed today; WORDS is installed without a download
		// record.
		install("com.standin.ledger", "随手记账");
		sign("com.standin.ledger");
		install(WORDS, "单词卡片");
		AppConnect.getInstance(app).showAppOffers(app, true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// It is started from the application context, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<AppOffersActivity> controller = Robolectric.buildActivity(AppOffersActivity.class, intent).setup();
		Activity wall = controller.get();
		assertEquals("首次免费[下载]并[安装]推荐软件即可获取积分!", ShadowToast.getTextOfLatestToast());
		assertTrue(runUntil(() -> rows(wall).size() == 7, 20000));
		// Sign tasks come first, then main tasks. WORDS was already installed, so it pays nothing,
		// and the offers run by install points 15, 10, 5. Each total here is those points plus 6,
		// e.g. 15 + 6 = 21.
		assertEquals(List.of("签到任务|", "随手记账|1天后签到即可获得2积分|打开|", "主线任务|",
				"单词卡片|每天背十个单词|该软件非首次安装，无积分|打开|", "象棋残局|经典残局闯关|安装试用15积分,签到2积分|安装|21积分|",
				"便签本|随时记下灵感|安装试用10积分,签到2积分|安装|16积分|", "音乐闹钟|听着音乐起床|安装试用5积分,签到2积分|安装|11积分|"), rows(wall));
		assertEquals("您当前的积分:0", points(wall));
		// Uninstalling WORDS and resuming turns it into an ordinary offer: 20 install points,
		// total 26.
		shadowOf(app.getPackageManager()).removePackage(WORDS);
		controller.pause().resume();
		run(200);
		assertEquals("单词卡片|每天背十个单词|安装试用20积分,签到2积分|安装|26积分|", texts(row(wall, WORDS)));
		wall.findViewById(R.id.btnBack).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void downloadShowsProgressResumesWhenBrokenAndOpensTheInstallStep() throws Exception {
		// The server holds the APK body after its first half until this latch is released, and the
		// download then breaks.
		CountDownLatch cut = new CountDownLatch(1);
		server.ads.apkCut = cut;
		Activity list = open(offers(false));
		assertTrue(runUntil(() -> row(list, WEATHER) != null, 20000));
		View button = row(list, WEATHER).findViewWithTag("btnOperation");
		button.performClick();
		assertTrue(runUntil(() -> texts(row(list, WEATHER)).endsWith("50%|"), 20000));
		// Progress notes are titled with the ad title and show the last percentage.
		assertEquals("[天气助手: 已下载:50%]", notes().toString());
		cut.countDown();
		assertTrue(runUntil(() -> notes().toString().equals("[天气助手: 下载中断,已下载:50%...点击续传]"), 20000));
		assertEquals("天气助手|每天准时播报天气|安装|", texts(row(list, WEATHER)));
		File apk = apk(WEATHER);
		// The interrupted file keeps the 24 KB received, half of 48 KB.
		assertEquals(24 * 1024, apk.length());
		// Opening the note's redownload intent resumes from 24 KB up to the full 48 KB.
		open(noteIntent());
		assertTrue(runUntil(() -> notes().toString().equals("[天气助手: 下载完成,点击安装]"), 20000));
		assertEquals(48 * 1024, apk.length());
		// The completed note's intent now starts the package installer on the saved file.
		open(noteIntent());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The install reward recorded for WEATHER is the offer's 5 points.
		assertEquals(5, prefs("AdConfig").getInt(WEATHER + "_p", -1));
		install(WEATHER, "天气助手");
		// Installing clears the notification through the id stored with the record.
		assertEquals("[]", notes().toString());
	}

	@Test
	public void aFileAlreadyThereOffersToInstallOrDeleteIt() throws Exception {
		File apk = apk(WEATHER);
		apk.getParentFile().mkdirs();
		// A whole 48 KB file is already where the download would go.
		new FileOutputStream(apk).write(new byte[48 * 1024]);
		Activity list = open(offers(false));
		assertTrue(runUntil(() -> row(list, WEATHER) != null, 20000));
		View button = row(list, WEATHER).findViewWithTag("btnOperation");
		button.performClick();
		AlertDialog dialog = dialogAfter(null);
		assertEquals("该程序安装文件已存在于/sdcard/download/目录下，您可以直接安装或删除安装包！", shadowOf(dialog).getMessage());
		// Positive opens AppOffersActivity in install mode with this app's params.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("install", install.getStringExtra("mode"));
		assertEquals(WEATHER, ((DownloadParams) install.getSerializableExtra(DownloadParams.NAME)).packageName);
		button.performClick();
		dialog = dialogAfter(dialog);
		// Neutral deletes the file, so the next click downloads afresh without a dialog.
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(apk.exists());
		button.performClick();
		assertTrue(runUntil(() -> notes().toString().equals("[天气助手: 下载完成,点击安装]"), 20000));
		assertEquals(48 * 1024, apk.length());
		// No newer dialog was shown for that download.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void installingARecordedAppPaysItsPointsAndSignInGivesTwoOnceADay() throws Exception {
		// Records a download of WORDS paying 20 points for ad 201, before the app is installed.
		recordDownload(WORDS, 201, 20);
		install(WORDS, "单词卡片");
		// The activation reaches the server from the receiver's background thread.
		assertTrue(runUntil(() -> server.ads.activations.equals(List.of("type=1&adId=201")), 20000));
		ActivityController<AppOffersActivity> controller = wall();
		Activity wall = controller.get();
		assertEquals("您当前的积分:20", points(wall));
		// The installed app becomes a sign task due in one day and leaves the offers.
		assertEquals(List.of("签到任务|", "单词卡片|1天后签到即可获得2积分|打开|", "主线任务|"), rows(wall).subList(0, 3));
		assertFalse(rows(wall).toString().contains("每天背十个单词"));
		// Moving the clock a day on makes the sign-in due.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		controller.pause().resume();
		run(200);
		View sign = list(wall).findViewWithTag("btnSign");
		assertEquals("单词卡片|签到即可获得2积分|签到|", texts((View) sign.getParent()));
		// Signing opens the app, pays 2 points and resets the wait to one day.
		sign.performClick();
		assertEquals(WORDS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("签到成功，获得2积分", ShadowToast.getTextOfLatestToast());
		assertEquals("您当前的积分:22", points(wall));
		assertEquals("单词卡片|1天后签到即可获得2积分|打开|", texts((View) sign.getParent()));
		// A second tap on the same day only opens the app; the points stay at 22.
		sign.performClick();
		assertEquals(WORDS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		controller.pause().resume();
		assertEquals("您当前的积分:22", points(wall));
	}

	@Test
	public void pointsWallWithoutOffersOffersRetryOrLeave() throws Exception {
		server.ads.emptyAds = true;
		Activity wall = leaveThenRetry(offers(true), "获取列表数据失败，请重试!");
		assertTrue(runUntil(() -> rows(wall).size() == 5, 20000));
	}

	@Test
	public void offersSortUnrewardedByPointsThenRewardedWithTheInstalledLast() throws Exception {
		AppOffersActivity list = (AppOffersActivity) open(offers(false));
		// b, c and e are marked as rewarded, and c is also installed.
		prefs("applist_" + app.getPackageName()).edit().putBoolean("b", true).putBoolean("c", true).putBoolean("e", true).commit();
		install("c", "c");
		List<AdInfo> ads = new ArrayList<>();
		String order = "";
		for (String ad : "a5 b1 c30 d10 e9".split(" ")) {
			AdInfo info = new AdInfo();
			info.packageName = ad.substring(0, 1);
			info.point = Integer.valueOf(ad.substring(1));
			ads.add(info);
		}
		ads.sort(list.offersPage.comparator);
		for (AdInfo info : ads) {
			order += info.packageName;
		}
		// Unrewarded apps come first by points, d10 then a5; then the rewarded ones, e9 then b1;
		// the installed c30 is last despite having the most points.
		assertEquals("daebc", order);
	}

	@Test
	public void theInstallRewardIsPaidOnceAndNotForAnAppAlreadyThere() throws Exception {
		// WORDS is installed before its download is recorded, so the record pays 0.
		install(WORDS, "单词卡片");
		recordDownload(WORDS, 201, 20);
		assertEquals(0, prefs("AdConfig").getInt(WORDS + "_p", -1));
		install(WORDS, "单词卡片");
		recordDownload(WEATHER, 101, 5);
		install(WEATHER, "天气助手");
		// Reinstalls pay nothing: only the first install of each recorded app reports activation,
		// 201 then 101.
		install(WEATHER, "天气助手");
		install(WORDS, "单词卡片");
		assertTrue(runUntil(() -> server.ads.activations.size() == 2, 20000));
		// The extra time shows that no third activation arrives.
		run(500);
		assertEquals(List.of("type=1&adId=201", "type=1&adId=101"), server.ads.activations);
		Activity wall = wall().get();
		// Only WEATHER's 5 points were paid, but both apps still become sign tasks.
		assertEquals("您当前的积分:5", points(wall));
		assertEquals(List.of("签到任务|", "单词卡片|1天后签到即可获得2积分|打开|", "天气助手|1天后签到即可获得2积分|打开|", "主线任务|"),
				rows(wall).subList(0, 4));
	}

	@Test
	public void signInComesBackAtLocalMidnightNotAfterADay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is set for local midnight and restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			recordDownload(WORDS, 201, 20);
			install(WORDS, "单词卡片");
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(ShadowSystem.currentTimeMillis());
			at.add(Calendar.DAY_OF_MONTH, 1);
			at.set(Calendar.HOUR_OF_DAY, 23);
			at.set(Calendar.MINUTE, 59);
			// Moves the clock to 23:59 on the next day, when the first sign-in is due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(at.getTimeInMillis() - ShadowSystem.currentTimeMillis()));
			ActivityController<AppOffersActivity> controller = wall();
			View sign = list(controller.get()).findViewWithTag("btnSign");
			sign.performClick();
			assertEquals("您当前的积分:22", points(controller.get()));
			// Two minutes later it is past local midnight, so signing is due again though far less
			// than a day has passed.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
			controller.pause().resume();
			run(200);
			assertEquals("单词卡片|签到即可获得2积分|签到|", texts((View) list(controller.get()).findViewWithTag("btnSign").getParent()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void resumingWithoutNetworkWaitsForATapAndAWholeFileGoesToInstall() throws Exception {
		File apk = apk(WEATHER);
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).write(new byte[48 * 1024]);
		DownloadParams params = new DownloadParams(101, DownloadType.Recommend, 0, "http://ads.stand-in.example/apk/" + WEATHER + ".apk",
				"天气助手", WEATHER, apk.getParentFile(), 5, "");
		Intent intent = new Intent(app, AppOffersActivity.class).putExtra("mode", "redownload").putExtra(DownloadParams.NAME, params);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the resume attempt fails at once.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The activity finishes, shows a toast and leaves a resume note at 0%.
		assertTrue(open(intent).isFinishing());
		assertEquals("网络连接失败,请重试", ShadowToast.getTextOfLatestToast());
		// The title is the package name here; each note's title is later checked against the
		// package its intent resumes.
		assertEquals("[" + WEATHER + ": 下载中断,已下载:0%...点击续传]", notes().toString());
		// a second broken download's note resumes that download, and the first note its own
		run(20);
		open(new Intent(app, AppOffersActivity.class).putExtra("mode", "redownload").putExtra(DownloadParams.NAME, new DownloadParams(102,
				DownloadType.Recommend, 0, "http://ads.stand-in.example/apk/" + WORDS + ".apk", "单词卡片", WORDS, apk.getParentFile(), 5, "")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A separate request code per notification keeps each saved intent's params apart; WORDS's
		// note is then cancelled, so only WEATHER's remains.
		for (StatusBarNotification note : nm.getActiveNotifications()) {
			DownloadParams resumes = (DownloadParams) shadowOf(note.getNotification().contentIntent).getSavedIntent()
					.getSerializableExtra(DownloadParams.NAME);
			assertEquals(String.valueOf(note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)), resumes.packageName);
			if (resumes.packageName.equals(WORDS)) {
				nm.cancel(note.getId());
			}
		}
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, tapping resumes WEATHER; the file already on disk is whole and
		// ends as completed.
		open(noteIntent());
		assertTrue(runUntil(() -> notes().toString().equals("[天气助手: 下载完成,点击安装]"), 20000));
		assertEquals(48 * 1024, apk.length());
	}

	// helpers

	private ActivityController<AppOffersActivity> wall() throws Exception {
		// Opens the points wall and waits until it lists more than three rows.
		ActivityController<AppOffersActivity> c = Robolectric.buildActivity(AppOffersActivity.class, offers(true)).setup();
		assertTrue(runUntil(() -> rows(c.get()).size() > 3, 20000));
		return c;
	}

	private Intent offers(boolean showPoints) {
		return new Intent(app, AppOffersActivity.class).putExtra("showPoints", showPoints);
	}

	private static Activity open(Intent intent) {
		return Robolectric.buildActivity(AppOffersActivity.class, intent).setup().get();
	}

	/** On an empty answer: the dialog's negative button leaves; on a second try, once the server answers, retry loads. */
	private Activity leaveThenRetry(Intent intent, String message) throws Exception {
		Activity first = open(intent);
		AlertDialog dialog = dialogAfter(null);
		assertEquals(message, shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		Activity list = open(intent);
		dialog = dialogAfter(dialog);
		server.ads.emptyAds = false;
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return list;
	}

	private void recordDownload(String pkg, int adId, int point) {
		// Opening in install mode writes the AdConfig record that InstallReceiver reads. The
		// installer start it makes is consumed so later checks of started activities don't see it.
		DownloadParams params = new DownloadParams(adId, DownloadType.AppOffer, 0, "", pkg, pkg, app.getCacheDir(), point, "");
		open(new Intent(app, AppOffersActivity.class).putExtra("mode", "install").putExtra(DownloadParams.NAME, params));
		shadowOf(app).getNextStartedActivity();
	}

	private void sign(String pkg) {
		// Saves a sign record dated now, the same call InstallReceiver makes after an install.
		AppInfo info = new AppInfo();
		info.packageName = pkg;
		info.startDate = new Date(ShadowSystem.currentTimeMillis());
		info.endDate = info.startDate;
		AppConnect.getInstance(app).getAdManager(app).saveSignInfo(info);
	}

	private static AlertDialog dialogAfter(AlertDialog last) throws Exception {
		// ShadowAlertDialog keeps the latest dialog across activities, so this waits for a
		// different one that is showing.
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != last
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		run(100);
	}

	private static ListView list(Activity a) {
		return (ListView) a.getWindow().getDecorView().findViewWithTag("appList");
	}

	private static View row(Activity a, String pkg) {
		// Rows are found by tag, which is the package name.
		return list(a).findViewWithTag(pkg);
	}

	/** What each entry of the list shows, drawn by the list's own adapter. */
	private static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** The texts a view shows, each followed by '|'. */
	private static String texts(View view) {
		// Hidden views and empty texts add nothing, so a row reads e.g. 天气助手|每天准时播报天气|打开|.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : text + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	private static String points(Activity a) {
		return ((TextView) a.getWindow().getDecorView().findViewWithTag("txtPoints")).getText().toString();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> notes() {
		List<String> notes = new ArrayList<>();
		for (Notification n : notifications()) {
			// Each note is flattened to "title: text", as in 天气助手: 下载完成,点击安装.
			notes.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return notes;
	}

	private Intent noteIntent() {
		// The first notification's content intent, i.e. what tapping it would start.
		return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
	}

	private android.content.SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static File apk(String pkg) {
		// Downloads land in external storage's download folder as <package>.apk.
		return new File(Environment.getExternalStorageDirectory(), "download/" + pkg + ".apk");
	}
}
