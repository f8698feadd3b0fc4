/*
 * JUnit tests on the shared host setup. They check points storage, ad and push JSON parsing, the
 * ad cache, calendar-day counting, file moves and the configured addresses, each through the
 * public calls of the classes involved.
 */
package android.common;

import static org.junit.Assert.*;

import android.common.appoffer.PointHelper;

import com.evroren.beautifulphotodesigner.HostTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The SDK core's points and the rules its start rests on: parsing, the ad cache, files, dates, addresses. */
public class SdkRulesTest extends HostTest {

	private static final String AD = "{'adId':'7','logo':'L','caption':'C','title':'T','link':'K','memo':'M','point':4,'appPackage':'p.q','message':'G'}";

	@Test
	public void pointsStartAtZeroAndSpendingMoreThanHeldFails() throws Exception {
		List<String> seen = new ArrayList<>();
		UpdatePointsLinstener listener = new UpdatePointsLinstener() {
			public void getUpdatePoints(String name, int points) {
				seen.add(name + points);
			}

			public void getUpdatePointsFailed(String name) {
				seen.add("failed");
			}
		};
		PointHelper points = PointHelper.getInstanse(app);
		points.getPoints(listener);
		// Spending 1 while holding 0 reports failure and changes nothing.
		points.spendPoints("NOAD", 1, listener);
		points.awardPoints("test", 10, listener);
		points.spendPoints("NOAD", 4, listener);
		points.spendPoints("NOAD", 7, listener);
		// a new process keeps them, and moves the old version's plain points in
		app.getSharedPreferences("AdConfig", 0).edit().putInt("points", 3).commit();
		// Clearing the static instance field makes getInstanse build a fresh helper that reads the
		// stored points again.
		java.lang.reflect.Field instance = PointHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PointHelper.getInstanse(app).getPoints(listener);
		// Trace: 0; spend 1 fails; +10 gives 10; -4 gives 6; spend 7 fails as 7 > 6; the restart
		// adds the legacy 3, giving 9.
		assertEquals(Arrays.asList("积分0", "failed", "积分10", "积分6", "failed", "积分9"), seen);
		// Once its points are moved, the legacy key is rewritten as 0 rather than removed.
		assertEquals(0, app.getSharedPreferences("AdConfig", 0).getInt("points", -1));
	}

	@Test
	public void adResponseAndPushAdInfoParseOrFail() throws Exception {
		AdResponse response = new AdResponse();
		// netType is spliced in before point here; the cache test leaves it out and expects 0.
		response.parseJson("{'adVer':{'adVer':3,'adVer2':5},'adContent':[" + AD.replace("'point'", "'netType':2,'point'") + "]}");
		AdInfo ad = (AdInfo) response.ads.get(0);
		assertTrue(response.loaded);
		assertEquals(Arrays.asList(3, 5, 7, 4, 2), Arrays.asList(response.adVersion, response.adVersion2, ad.adId, ad.point, ad.netType));
		// fileName is derived as the package name plus .apk.
		assertEquals(Arrays.asList("L", "C", "T", "K", "M", "p.q", "G", "p.q.apk"),
				Arrays.asList(ad.logo, ad.caption, ad.title, ad.link, ad.memo, ad.packageName, ad.message, ad.fileName));
		// Failing inputs are a missing adVer2, an ad without message, and text that is not JSON;
		// each leaves loaded false.
		for (String bad : new String[] { "{'adVer':{'adVer':3},'adContent':[]}", "{'adVer':{'adVer':3,'adVer2':5},'adContent':[" + AD.replace("'message'", "'x'") + "]}", "<html>" }) {
			response = new AdResponse();
			response.parseJson(bad);
			assertFalse(bad, response.loaded);
		}

		String push = "{'id':1,'pushId':301,'title':'T','countLink':'K','picture':'P','pushTime':'t','appPackage':'p.q','memo':'M','voice':true,'openType':1,'size':'48KB','appName':'N','showPicture':'S'}";
		PushAdInfo info = PushAdInfo.fromJson(new JSONObject(push));
		// Push keys are renamed: pushId to adId, countLink to link, picture to logo; an absent
		// showPicture2 reads null.
		assertEquals(Arrays.asList(301, "T", "K", "P", "p.q", "M", true, 1, "48KB", "N", "S", null),
				Arrays.asList(info.adId, info.title, info.link, info.logo, info.packageName, info.memo, info.voice, info.openType, info.size, info.appName, info.showPicture, info.showPicture2));
		// An explicit logo key wins over picture.
		assertEquals("L", PushAdInfo.fromJson(new JSONObject(push.replace("'size'", "'logo':'L','size'"))).logo);
		// A missing voice key rejects the whole push ad.
		assertNull(PushAdInfo.fromJson(new JSONObject(push.replace("'voice'", "'v'"))));
		assertNull(PushAdInfo.fromJson(null));
	}

	@Test
	public void adCacheSavesLoadsAndClears() {
		AdResponse response = new AdResponse();
		// Two ads that differ only in adId, 7 and 8.
		response.parseJson("{'adVer':{'adVer':3,'adVer2':5},'adContent':[" + AD + "," + AD.replace("'7'", "'8'") + "]}");
		AdCacheHelper cache = new AdCacheHelper(app);
		cache.saveAds(response.ads);
		// A fresh helper shows the ads come back from storage, not memory.
		List<?> ads = new AdCacheHelper(app).loadAds();
		assertEquals(2, ads.size());
		AdInfo ad = (AdInfo) ads.get(1);
		assertEquals(Arrays.asList(8, "L", "C", "p.q", "T", "K", "M", 4, 0),
				Arrays.asList(ad.adId, ad.logo, ad.caption, ad.packageName, ad.title, ad.link, ad.memo, ad.point, ad.netType));
		cache.clearAds();
		assertTrue(cache.loadAds().isEmpty());
	}

	@Test
	public void getDatesCountsCalendarDays() {
		Calendar end = Calendar.getInstance();
		// Calendar months are zero-based, so 2 is March.
		end.set(2024, 2, 9, 23, 50);
		Calendar now = (Calendar) end.clone();
		now.set(2024, 2, 9, 0, 10);
		assertEquals(0, Tools.getDates(now.getTime(), end.getTime()));
		// Only 20 minutes later but on the next date, so the result is 1: dates are counted, not
		// 24-hour spans.
		now.set(2024, 2, 10, 0, 10);
		assertEquals(1, Tools.getDates(now.getTime(), end.getTime()));
		now.set(2024, 3, 9, 23, 59);
		// March 9 to April 9 spans 31 days; swapping the arguments negates it.
		assertEquals(31, Tools.getDates(now.getTime(), end.getTime()));
		assertEquals(-31, Tools.getDates(end.getTime(), now.getTime()));
	}

	@Test
	public void moveToReplacesTheTargetOrFails() throws Exception {
		File dir = app.getFilesDir(), source = new File(dir, "temp.json"), target = new File(dir, "offers.json");
		Files.write(source.toPath(), "new".getBytes());
		Files.write(target.toPath(), "old".getBytes());
		assertTrue(Tools.moveTo(target, source));
		assertFalse(source.exists());
		assertEquals("new", new String(Files.readAllBytes(target.toPath())));
		// With the source already moved away, a second move fails.
		assertFalse(Tools.moveTo(new File(dir, "x"), source));
	}

	@Test
	public void adUrlsReadsEveryAddressOfUrlProperties() {
		AdUrls urls = AdUrls.getInstance(app);
		List<String> all = new ArrayList<>(Arrays.asList(urls.serverUrl1, urls.serverUrl2, urls.serverUrl3, urls.serverUrl4, urls.serverUrl5, urls.serverUrl6));
		all.addAll(Arrays.asList(urls.bannerUrls));
		// The six server fields plus bannerUrls make 11, so the banner array holds five entries.
		assertEquals(11, all.size());
		for (String url : all)
			assertTrue(url, url.startsWith("http://ads.stand-in.example/"));
		assertTrue(urls.serverUrl3.contains("/ads/update.jsp?"));
	}
}
