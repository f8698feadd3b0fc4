/*
 * Download sources, each with a fixed integer code that PointHelper.recordDownload stores.
 */
package android.common.appoffer;

public enum DownloadType
{
	Normal (1),
	Banner(2),
	Recommend(3),
	AppOffer(4),
	Push(5),
	Custom(6);
	
	private int value;
	private DownloadType(int value)
	{
		this.value = value;
	}
	public final int getValue() { return this.value;} 
}
