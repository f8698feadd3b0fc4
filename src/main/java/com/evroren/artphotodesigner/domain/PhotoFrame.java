/*
 * A plain serializable holder of string fields, with getters and setters and no checks.
 */
package com.evroren.artphotodesigner.domain;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 相框信息，随intent传递；解码后的图片不参与序列化。
 */
public class PhotoFrame implements Serializable {
	/**
	 * A fixed serialVersionUID, so deserialization compares this value rather than one computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String addTime;
	/**
	 * Size and count are kept as text, so callers must parse them before doing any arithmetic.
	 */
	private String size;
	private String downloadCount;
	/**
	 * The three path fields are plain strings; nothing here checks or creates the files.
	 */
	private String downloadPath;
	private String cachePath;
	private String localPath;
	/**
	 * Because it is transient, a deserialized copy has a null bitmap until setBitmap is called
	 * again.
	 */
	private transient Bitmap bitmap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(String downloadCount) {
		this.downloadCount = downloadCount;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
