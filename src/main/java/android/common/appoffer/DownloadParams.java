/*
 * Serializable bundle of one download's settings, passed in intent extras under NAME and handed to
 * DownloadManager.download by the activity.
 */
package android.common.appoffer;

import java.io.File;
import java.io.Serializable;

@SuppressWarnings("serial")
public class DownloadParams implements Serializable
{
	public final static String NAME = "DownloadParams";
	
	private String filename;
	int adId;
	DownloadType type;
	/**
	 * Byte offset to resume from; in redownload mode the activity sets it from the partial file's
	 * length.
	 */
	int downloadedSize;
	File saveDir;
    String link;
    String packageName;
    String title;
    int point;
    /**
     * Progress percentage, starting at 0; it appears in the interrupted-download notification
     * text.
     */
    private int rate;
	String message;
	/**
	 * Stays 0 until setNotificationID is called, and is also used as the PendingIntent request
	 * code.
	 */
	private int notificationId;
    
	public DownloadParams(int adId, DownloadType type, int downloadedSize, 
			               String link, String title, String packageName, 
			               File saveDir, int point, String message)
	{
		this.adId = adId;
		this.type = type;
		this.downloadedSize = downloadedSize;
		this.link = link;
		this.title = title;
	    this.packageName = packageName;
		this.saveDir = saveDir;
		this.point = point;
		this.message = message;
		rate = 0;
		// The filename defaults to the package name; callers append .apk when locating the file.
		this.filename = packageName;
	}
	
	public String getFilename()
	{	
		return this.filename;
	}
	   
	public int getNotificationID() {
		return notificationId;
	}

	public int getRate()
	{
		return rate;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setNotificationID(int id) {
		this.notificationId = id;
	}

	public void setRate(int value) {
		this.rate = value;
	}
}
