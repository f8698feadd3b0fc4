/*
 * Receives a loaded bitmap together with its url and the caller's itemId. AppOfferActivity uses
 * itemId as an index into its list of image views.
 */
package android.common;

import android.graphics.Bitmap;

public interface ImageDownloaderCallback {
	void onImageLoaded(Bitmap bitmap, String url, int itemId);
}
