/*
 * A serializable record of one SMS ad, built from JSON by fromJson. fromJson returns null when the
 * object is null or when any required key is missing or mistyped, because the JSONObject getters
 * throw; the package key fills pkgName.
 */
package android.common.sms;

import java.io.Serializable;

import org.json.JSONObject;

public final class SmsAd implements Serializable {
	public int id;
	private String title;
	public String memo;
	public String statUrl;
	public String pkgName;
	/**
	 * netType defaults to 111, but fromJson always overwrites it because the key is required;
	 * notify is not read from JSON and stays false.
	 */
	public int netType = 111;
	public boolean notify = false;

	public static SmsAd fromJson(JSONObject json) {
        if(json != null){
            SmsAd sms = new SmsAd();
            try {
                sms.id = json.getInt("id");
                sms.title = json.getString("title");
                sms.memo = json.getString("memo");
                sms.statUrl = json.getString("statUrl");
                sms.pkgName = json.getString("package");
                sms.netType = json.getInt("netType");
                return sms;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return null;
	}

	public final String toString() {
		return "SMSAd [id=" + id + ", title=" + title + ", memo=" + memo
				+ ", statUrl=" + statUrl + ", pkgName=" + pkgName + ", netType="
				+ netType + ", notify=" + notify + "]";
	}
}
