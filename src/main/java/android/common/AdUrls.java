/*
 * Lazily built singleton holding server URLs read from the "url.properties" asset. Each value
 * passes through AesCipher.decrypt before it is stored. An IOException while reading leaves the
 * fields null. A missing key makes PropertyResourceBundle throw MissingResourceException, which is
 * not caught here.
 */
package android.common;

import android.content.Context;
import android.content.res.AssetManager;

import android.common.appoffer.AesCipher;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public final class AdUrls {

	private static AdUrls instance = null;

	public String serverUrl1;

	public String serverUrl2;

	public String serverUrl3;

	public String serverUrl4;
	
	public String serverUrl5;
	
	public String serverUrl6;
	
	public String adActivateUrl = "http://www.baidu.com/json/ad_activate.jsp?type=1&adId=";
	
	public String pushActivateUrl = "http://www.baidu.com/json/ad_activate.jsp?type=2&pushId=";
	
	public String[] bannerUrls;

	/**
	 * If decryption throws, the stack trace is printed and the stored value is returned unchanged.
	 */
	private static String decodeValue(String key, String value) {

		try {
			value = AesCipher.decrypt(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;

	}

	private AdUrls(Context context) {
		try {
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open("url.properties");
			PropertyResourceBundle properties = new PropertyResourceBundle(is);
			serverUrl1 = decodeValue("baidu",
					properties.getString("u1"));
			serverUrl2 = decodeValue("baidu",
					properties.getString("u2"));
			serverUrl3 = decodeValue("baidu",
					properties.getString("u3"));
			serverUrl4 = decodeValue("baidu",
					properties.getString("u4"));
			serverUrl5 = decodeValue("baidu",
					properties.getString("u5"));
			serverUrl6 = decodeValue("baidu",
					properties.getString("u6"));
			// Five banner URLs are read, from the keys "ub1" to "ub5".
			bannerUrls = new String[5];
			for(int i=0; i< bannerUrls.length; i++){
				bannerUrls[i] = decodeValue("baidu", properties.getString("ub"+(i+1)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the context of the first call is used; later calls return the same instance.
	 */
	public static AdUrls getInstance(Context context) {
		if (instance == null) {
			instance = new AdUrls(context);
		}
		return instance;
	}
}
