/*
 * Serializable record of one ad: AdShowListener shows its title, caption and logo, and
 * AppOfferBase hides it by packageName.
 */
package android.common;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AdInfo implements Serializable {
	public int adId;
	public String logo;
	public String caption;
	public String title;
	public String link;
	public String memo;
	public String packageName;
	public String message;
	public String fileName;
	public Integer point;
	public int netType;
}
