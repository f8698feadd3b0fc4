package com.evroren.beautifulphotodesigner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.common.AdUrls;
import android.common.AppConnect;
import android.common.appoffer.DownloadManager;
import android.common.appoffer.InstallReceiver;
import android.common.appoffer.PointHelper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evroren.beautifulphotodesigner.service.DownloadService;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * What the host gives the app on a phone, for the tests: a fresh process (the SDK's and the
 * app's singletons and statics start empty), the stand-in servers behind the JVM's proxy
 * setting, a mounted card, the DownloadService bound and started as Android would, and
 * InstallReceiver with its manifest filter (Robolectric registers the action only, so package:
 * intents would miss it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	protected StandInServer server;
	protected Application app;
	protected DownloadService downloadService;
	private int startId;
	private final ArrayList<MainActivity> launched = new ArrayList<>();

	@Before
	public void startHost() throws Exception {
		// Robolectric runs all tests in one JVM. These private static instance fields would
		// otherwise carry SDK state from one test into the next.
		for (Class<?> type : new Class<?>[] { AppConnect.class, AdUrls.class, PointHelper.class, DownloadManager.class }) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// The app's statics are reset for the same reason. Ads start out as present.
		MainActivity.photoFramesDesigner = new ArrayList<>();
		DataSet.dataBaseAdapter = null;
		DataSet.imageManager = null;
		DataSet.isADExist = true;
		server = StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		// Without the package scheme, broadcasts carrying package: data would not match this
		// filter.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		app.registerReceiver(new InstallReceiver(), filter);
	}

	/** Takes down the windows of the MainActivities this test started, as the end of its process would. */
	@After
	public void stopHost() {
		for (MainActivity main : launched) {
			// Only windows still attached are removed, so no activity's window reaches the next
			// test.
			if (main.getWindow().getDecorView().isAttachedToWindow()) {
				main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
			}
		}
		server.stop();
	}

	/** Starts MainActivity as the launcher does, with DownloadService bound on resume. */
	protected MainActivity launchMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app.getPackageName(), MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
		// The service must exist before resume, because MainActivity binds to it there.
		downloadService = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), downloadService.onBind(null));
		controller.start().postCreate(null).resume().visible();
		launched.add(controller.get());
		return controller.get();
	}

	/** Installs a package with a launcher activity, and tells the app as the system would. */
	protected void install(String pkg, String label) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// A MAIN/LAUNCHER filter lets lookups of the package's launch activity find it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		run(100);
	}

	/** Hands the intents passed to startService to the running DownloadService. */
	protected void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each delivered intent gets the next start id, as Android numbers each start anew.
			downloadService.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Runs the main looper for the given time, the host's clock moving with the real one, so
	 * delayed messages come due and background threads can post to it.
	 */
	protected static void run(long millis) throws InterruptedException {
		// 20 ms steps. Both the looper clock and real time advance, so background threads really
		// run. run(50) takes three steps (0, 20, 40) = 60 ms.
		for (long done = 0; done < millis; done += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	protected static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// The condition is checked before each step. False comes only once waited exceeds millis,
		// e.g. after about 3020 ms for 3000.
		for (long waited = 0; !done.getAsBoolean(); waited += 20) {
			if (waited > millis) {
				return false;
			}
			run(20);
		}
		return true;
	}
}
