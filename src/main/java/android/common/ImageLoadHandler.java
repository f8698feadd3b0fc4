/*
 * Runs on the handler's thread with the results of ImageDownloadTask. A non-null bitmap is stored
 * in the memory cache under its URL, and any callback registered for that URL is removed and
 * called once with the bitmap, which may be null.
 */
package android.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class ImageLoadHandler extends Handler {

	private ImageManager imageManager;

	ImageLoadHandler(ImageManager imageManager) {
		this.imageManager = imageManager;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			Bundle bundle = msg.getData();
			String imageUrl = bundle.getString("imageUrl");
			int itemId = bundle.getInt("itemId");
			Bitmap bitmap = (Bitmap)msg.obj;
			if(bitmap!=null){
				imageManager.memoryCache.put(imageUrl,bitmap);
			}
			// remove rather than get, so a callback fires only once; a load requested with no
			// callback finds nothing here.
			final ImageDownloaderCallback callback = imageManager.pendingCallbacks.remove(imageUrl);
			if(callback!=null)
				callback.onImageLoaded(bitmap,imageUrl,itemId);
			break;
		}
	}

}
