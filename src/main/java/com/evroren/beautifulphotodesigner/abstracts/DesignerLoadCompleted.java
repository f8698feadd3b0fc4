/*
 * Callbacks delivering a loaded frame with its bitmap, or a loaded frame list, plus a result
 * string.
 */
package com.evroren.beautifulphotodesigner.abstracts;

import android.graphics.Bitmap;

import com.evroren.artphotodesigner.domain.PhotoFrame;

import java.util.List;

public interface DesignerLoadCompleted {
	void onLoadCompleted(PhotoFrame photoFrame, Bitmap bitmap, String result);
	void onLoadFramesCompleted(List<PhotoFrame> photoFrames, String result);
}
