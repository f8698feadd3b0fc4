package com.evroren.beautifulphotodesigner.abstracts;

/**
 * Callback for download progress and completion, tagged with the source object and URL.
 */
public interface OnDownloadData {
	void onChanged(Object src, String url, int current);
	void onCompleted(Object src, String url, int id, int result, int size);
}
