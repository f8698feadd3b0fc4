package android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's image loader: bitmaps in memory (SoftLruCache), files in the cache dir, downloads on
 * their own thread; results come back on the UI thread through ImageLoadHandler.
 */
public final class ImageManager {
	Context context;
	SoftLruCache memoryCache = new SoftLruCache();
	Map<String, ImageDownloaderCallback> pendingCallbacks = Collections
			.synchronizedMap(new HashMap<String, ImageDownloaderCallback>());
	private ImageLoadHandler handler;
	private File cacheDir;

	// Must be created on the UI thread: the handler takes the creating thread's looper.
	ImageManager(Context context) {
		this.context = context;
		this.handler = new ImageLoadHandler(this);
		this.cacheDir = new File(context.getCacheDir(), "adimages");
	}

	public final void loadImage(String url, int itemId, ImageDownloaderCallback callback) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null) {
			// On a memory hit the callback runs at once on the caller's thread.
			if (callback != null)
				callback.onImageLoaded(bitmap, url, itemId);
			return;
		}
		// A url already in the map means its download is running, so only the first request starts
		// a thread.
		boolean loading = pendingCallbacks.containsKey(url);
		// A prefetch (no callback) does not replace a waiting callback.
		if (!loading || callback != null)
			pendingCallbacks.put(url, callback);
		if (loading)
			return;
		ImageDownloadTask task = new ImageDownloadTask(this);
		// Names the cache file from the url hash, e.g. hashCode 255 gives "ff.img" and -1 gives
		// "ffffffff.img".
		task.configure(handler, cacheDir, Integer.toHexString(url.hashCode()) + ".img", url, itemId);
		new Thread(task).start();
	}

	public final Bitmap getBitmap(String url) {
		return (Bitmap) memoryCache.get(url);
	}

	public final void release() {
		// Waiting callbacks are discarded along with cached bitmaps.
		pendingCallbacks.clear();
		memoryCache.clear();
	}

	final boolean isCacheEnabled() {
		// True when the directory exists or was just created.
		return cacheDir.exists() || cacheDir.mkdirs();
	}

	/**
	 * Returns null for a missing file or a failed decode.
	 */
	final Bitmap decodeFile(File file) {
		if (!file.exists())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Logger.e(ImageManager.class, e.getMessage());
		} catch (OutOfMemoryError e) {
			// Out of memory empties the bitmap cache to free room and returns null.
			memoryCache.clear();
		}
		return null;
	}
}
