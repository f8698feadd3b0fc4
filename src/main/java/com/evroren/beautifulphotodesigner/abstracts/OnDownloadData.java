package com.evroren.beautifulphotodesigner.abstracts;

/**
 * Callback for a frame's download progress and completion; position is the list (1 left, 2 right).
 */
public interface OnDownloadData {
	void onChanged(Object frame, String percent, int position);
	void onCompleted(Object frame, String filePath, int progress, int position, int location);
}
