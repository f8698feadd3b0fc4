/*
 * Parses the ad server's JSON into AdInfo entries. The input needs an "adVer" object holding
 * "adVer" and "adVer2", and an "adContent" array of ad objects. loaded becomes true only if every
 * entry parses. A missing required key raises JSONException, which is logged and leaves loaded
 * false, while entries parsed before the failure stay in ads.
 */
package android.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdResponse {

	public boolean loaded = false;

	public int adVersion2;

	/** 广告版本号 */
	public int adVersion;

	/** 广告数据 */
	public List ads;

	public AdResponse() {
		this(0);
	}

	public AdResponse(int adVersion) {
		this.adVersion = adVersion;
		this.ads = new ArrayList(4);
	}

	@SuppressWarnings("unchecked")
	public final void parseJson(String adDataStr) {
		// Reset first, so a failed parse never reports success from an earlier call.
		loaded = false;
		try {
			JSONObject jsonObject = new JSONObject(adDataStr);
			JSONObject adVerObj = jsonObject.getJSONObject("adVer");
			adVersion = adVerObj.getInt("adVer");
			adVersion2 = adVerObj.getInt("adVer2");
			JSONArray jsonArray = jsonObject.getJSONArray("adContent");
			int arrayLen = jsonArray.length();
			for (int i = 0; i < arrayLen; i++) {
				JSONObject dataObj = jsonArray.getJSONObject(i);
				AdInfo adInfo = new AdInfo();
				// adId arrives as a string. A non-numeric value throws NumberFormatException,
				// which this catch does not handle.
				adInfo.adId = Integer.parseInt(dataObj.getString("adId"));
				adInfo.logo = dataObj.getString("logo");
				adInfo.caption = dataObj.getString("caption");
				adInfo.title = dataObj.getString("title");
				adInfo.link = dataObj.getString("link");
				adInfo.memo = dataObj.getString("memo");
				adInfo.point = dataObj.getInt("point");
				// netType is the only optional key; when it is absent, the AdInfo keeps its
				// default.
				if (dataObj.has("netType"))
					adInfo.netType = dataObj.getInt("netType");
				adInfo.packageName = dataObj.getString("appPackage");
				adInfo.message = dataObj.getString("message");
				// The file name comes from the package name, for example "com.example.app" gives
				// "com.example.app.apk".
				adInfo.fileName = adInfo.packageName + ".apk";
				// ads is never cleared here, so repeated calls append to the list built by earlier
				// ones.
				ads.add(adInfo);
			}
			loaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
	}
}
