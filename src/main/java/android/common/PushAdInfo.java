/*
 * Builds a push-ad record from one JSON object. The keys id, pushId, title, countLink, picture,
 * pushTime, appPackage, memo, voice and openType are required; if any is missing or has the wrong
 * type, the JSONException is logged and null is returned instead of a half-filled object. The
 * remaining keys are optional and leave their fields at the defaults when absent. When logo is
 * present, it overwrites the value taken from picture.
 */
package android.common;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushAdInfo extends AdInfo {
	/**
	 * The push's own id, separate from adId, which is filled from pushId.
	 */
	private int id;

	private String pushTime;
	public String size;
	public String appName;
	public Boolean voice;
	public String appVer;
	public int openType;
	public String showDetail;
	public String showPicture;
	public String showPicture2;

	protected PushAdInfo() {

	}

	/**
	 * A null json also yields null.
	 */
	public static PushAdInfo fromJson(JSONObject json) {
		PushAdInfo pushAdInfo = null;
		if (json != null) {
			pushAdInfo = new PushAdInfo();
			try {
				pushAdInfo.id = json.getInt("id");
				pushAdInfo.adId = json.getInt("pushId");
				pushAdInfo.title = json.getString("title");
				pushAdInfo.link = json.getString("countLink");
				pushAdInfo.logo = json.getString("picture");
				pushAdInfo.pushTime = json.getString("pushTime");
				pushAdInfo.packageName = json.getString("appPackage");
				pushAdInfo.memo = json.getString("memo");
				
				pushAdInfo.voice = json.getBoolean("voice");
				pushAdInfo.openType = json.getInt("openType");
				
				if(json.has("netType")){
					pushAdInfo.netType = json.getInt("netType");
				}

				if(json.has("showDetail")){
					pushAdInfo.showDetail = json.getString("showDetail");
				}
				
				if(json.has("showPicture")) {
					pushAdInfo.showPicture = json.getString("showPicture");
				}

				if(json.has("showPicture2")) {
					pushAdInfo.showPicture2 = json.getString("showPicture2");
				}
				
				if(json.has("appName")) {
					pushAdInfo.appName = json.getString("appName");
				}
				
				if(json.has("appVer")) {
					pushAdInfo.appVer = json.getString("appVer");
				}
				
				if(json.has("size")) {
					pushAdInfo.size = json.getString("size");
				}
				
				if(json.has("logo")) {
					pushAdInfo.logo = json.getString("logo");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
				pushAdInfo = null;
			}
		}
		return pushAdInfo;
	}
}
