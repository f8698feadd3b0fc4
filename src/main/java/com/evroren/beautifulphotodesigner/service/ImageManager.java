/*
 * Keeps decoded bitmaps in memory in front of a disk cache and a network fetch. loadImage tries
 * memory first, where a hard LRU map spills evictions into a static soft-reference map, then a
 * file named by ImageTools.getMD5Str of the URL in the cache directory, and else starts a thread
 * that downloads into the app's cache directory, decodes, and moves the file into the cache
 * directory. Disk and network results return as LOAD_END messages on mMainHandler, which caches
 * the bitmap and calls the callback stored for that URL. mMainHandler takes no Looper, so
 * construct the instance on a thread that has one.
 */
package com.evroren.beautifulphotodesigner.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageManager {
	public final static int LOAD_THREAD_OK = 0;
	public final static int LOAD_END = 1;
	/**
	 * Static and overwritten by every constructor, so all instances evict at the count given last;
	 * the soft map's initial capacity is computed from the default 30 at class load.
	 */
	private static int HARD_CACHE_CAPACITY = 30;
	/**
	 * Holds one pending callback per URL; a second request for a URL still loading replaces the
	 * first callback, which then never runs.
	 */
	private HashMap<String, ImageDownloaderCallback> mCallbackMap;
	private String cacheFileDirs;
	/**
	 * The app's private cache directory, where downloads land before being moved into
	 * cacheFileDirs.
	 */
	private File downloadTempDir;
	private Context appContext;

	public interface ImageDownloaderCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl, int itemId);
	}

	private final HashMap<String, Bitmap> mHardBitmapCache;

	/**
	 * Static, so shared by all instances; hard-cache evictions land here and it is read outside
	 * the hard-cache lock.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	// 构造函数
	public ImageManager(Context cxt, String cacheDir, int cacheCount) {
		cacheFileDirs = cacheDir + "/";
		downloadTempDir = cxt.getCacheDir();
		appContext = cxt.getApplicationContext();
		mCallbackMap = new HashMap<String, ImageDownloaderCallback>();
		HARD_CACHE_CAPACITY = cacheCount;
		// With access order on, each get or put makes an entry the most recent, and after each put
		// the eldest entry moves to the soft map once size passes the capacity: with 30, the 31st
		// distinct URL pushes out the least recently used one.
		mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
				HARD_CACHE_CAPACITY / 2, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(
							eldest.getValue()));
					return true;
				} else{
					return false;
				}
					
			}
		};
	}

	/**
	 * 加载图片
	 * 
	 * @param imageUrl
	 *            图片的URL 地址
	 * @param itemId
	 *            图片在界面上的id
	 * @param imageCallback
	 *            获取图片是用到的回调函数
	 * 
	 * @return 若能从缓存中直接获取，或者本地文件中直接获取，这种情况下返回true。 其余情况下返回false，需要从网络上获取结果。
	 */
	public boolean loadImage(String imageUrl, int itemId,
			ImageDownloaderCallback imageCallback) {
		// 先从缓存中尝试获取
		Log.e("test", "test1");
		Bitmap converTemp = getBitmapFromCache(imageUrl);
		if (converTemp != null) {
			imageCallback.imageLoaded(converTemp, imageUrl, itemId);
			Log.e("test", "test2");
			return true;
		} else {
			// The disk file name is ImageTools.getMD5Str of the URL plus .jpg.
			String filePath = cacheFileDirs
					+ ImageTools.getMD5Str(imageUrl) + ".jpg";

			Log.e("test", "test3");
			// A load already pending for this URL only gets its callback swapped; no second
			// download starts.
			if (mCallbackMap.containsKey(imageUrl)) { // 已经包含有对应的url，就不用重复下载
				mCallbackMap.put(imageUrl, imageCallback);
				Log.e("test", "test4");
				return false;
			}
			// 生成新的下载
			mCallbackMap.put(imageUrl, imageCallback);

			Log.e("test", "sajdfkljaksldf:"+checkCacheDirs());
			// If the cache directory can't be created, the disk lookup is skipped and the image is
			// downloaded.
			if (checkCacheDirs()) {
				Bitmap tempData = tryLoadFromCache(filePath);
				if (tempData != null) {
					// A disk hit is still delivered through the handler, so the callback runs
					// later even though true is returned, and it stays in mCallbackMap until then.
					Message sendMsg = mMainHandler.obtainMessage(LOAD_END); // 得到一个消息
					sendMsg.obj = tempData;
					Bundle tempBundle = new Bundle();
					tempBundle.putString("imageUrl", imageUrl);
					tempBundle.putInt("itemId", itemId);
					sendMsg.setData(tempBundle);
					mMainHandler.sendMessage(sendMsg);
					Log.e("test", "test5");
					return true;
				}
				Log.e("test", "test55");
			}
			// 下载图片

			DownloadBitmapTask tempLoader = new DownloadBitmapTask();

			// The download lands in the temp directory under the same name the disk lookup above
			// uses.
			tempLoader.init(mMainHandler, downloadTempDir, ImageTools
					.getMD5Str(imageUrl) + ".jpg", imageUrl, itemId);
			(new Thread(tempLoader)).start();
			Log.e("test", "test6");

			return false;
		}
	}

	public Bitmap getBitmapFromCache(String imageUrl) {
		Bitmap converTemp = null;
		synchronized (mHardBitmapCache) {
			converTemp = mHardBitmapCache.get(imageUrl);
			if (converTemp != null) {
				// 如果找到的话，把元素移到linkedhashmap的最前面，从而保证在LRU算法中是最后被删除
				mHardBitmapCache.remove(imageUrl);
				mHardBitmapCache.put(imageUrl, converTemp);
				return converTemp;
			}
		}
		// 下面的流程表示没有在硬引用中获得。
		SoftReference<Bitmap> imageSoftRefrence = mSoftBitmapCache
				.get(imageUrl);
		// A soft entry is removed whether or not its bitmap is still alive, so a cleared reference
		// is dropped; a live one moves back to the hard cache, which may push another entry into
		// the soft map.
		if (imageSoftRefrence != null) {
			converTemp = imageSoftRefrence.get();
			if (converTemp != null) {
				// 将图片移回硬缓存
				addBitmapToCache(imageUrl, converTemp);
			}
			mSoftBitmapCache.remove(imageUrl);
		}
		return converTemp;
	}

	/**
	 * Looks only in memory, exactly as getBitmapFromCache does; no file is read.
	 */
	public Bitmap getBitmapFromFiles(String imageUrl) {
		Bitmap converTemp = null;
		synchronized (mHardBitmapCache) {
			converTemp = mHardBitmapCache.get(imageUrl);
			if (converTemp != null) {
				// 如果找到的话，把元素移到linkedhashmap的最前面，从而保证在LRU算法中是最后被删除
				mHardBitmapCache.remove(imageUrl);
				mHardBitmapCache.put(imageUrl, converTemp);
				return converTemp;
			}
		}
		// 下面的流程表示没有在硬引用中获得。
		SoftReference<Bitmap> imageSoftRefrence = mSoftBitmapCache
				.get(imageUrl);
		if (imageSoftRefrence != null) {
			converTemp = imageSoftRefrence.get();
			if (converTemp != null) {
				// 将图片移回硬缓存
				addBitmapToCache(imageUrl, converTemp);
			}
			mSoftBitmapCache.remove(imageUrl);
		}
		return converTemp;
	}

	/**
	 * Caches the decoded file under its path rather than a URL; a file that fails to decode is
	 * deleted by tryLoadFromCache.
	 */
	public Bitmap getBitmapFromDownload(String filePath) {
		Bitmap converTemp = null;

		if ((converTemp = tryLoadFromCache(filePath)) != null) {
			addBitmapToCache(filePath, converTemp);
			return converTemp;
		}
		return null;
	}

	/**
	 * Removing first makes the put place the entry as the most recent; the put can evict the
	 * eldest into the soft map.
	 */
	private void addBitmapToCache(String url, Bitmap bitmap) {
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.remove(url);
			mHardBitmapCache.put(url, bitmap);
		}
	}

	/**
	 * In-flight loads still decode and cache their bitmaps, but the handler then finds no callback
	 * to call.
	 */
	public void release() // 清理所有回调
	{
		mCallbackMap.clear();
	}

	/**
	 * init must be called before run; the task ends by sending one LOAD_END message.
	 */
	class DownloadBitmapTask implements Runnable {
		private String url;
		private Handler mHandler;
		private File fileDirs;
		private String fileName;
		private int itemId;

		public void init(Handler handler, File dirs, String name, String url,
				int id) {
			mHandler = handler;
			fileDirs = dirs;
			fileName = name;
			this.url = url;
			itemId = id;

		}

		@Override
		public void run() {
			// The message is built first so every path can send it; obj stays null on failure, so
			// the callback then receives null.
			Message sendMsg = mHandler.obtainMessage(LOAD_END);
			Bundle bundle = new Bundle();
			bundle.putString("imageUrl", url);
			bundle.putInt("itemId", itemId);
			sendMsg.setData(bundle);
			Bitmap bmpResult = null;
			try {

				if (ImageTools.downloadFile(appContext, url, fileDirs,
						fileName)) { // 如果保存文件成功了
					try {
						File tempFile = new File(fileDirs, fileName);

						FileInputStream fileInputStream = new FileInputStream(
								tempFile);

						try {
							bmpResult = ImageTools.decodeBitmap(fileInputStream);

						} catch (OutOfMemoryError e) {
							// Out of memory, both memory caches are dropped and a collection
							// requested; bmpResult stays null, so the file is not moved and the
							// callback receives null.
							synchronized (mHardBitmapCache) {
								mHardBitmapCache.clear();
							}
							mSoftBitmapCache.clear();
							System.gc();
						}

						// 缓存目录总会被检查创建；获取到bitmap时才移动文件
						if (bmpResult != null & checkCacheDirs()) {
							// 将下载的文件移动到缓存文件夹
							ImageTools.moveTo(new File(cacheFileDirs, fileName),
									tempFile);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				// After an exception the message is sent here, once: a sent Message can't be sent again.
				mHandler.sendMessage(sendMsg);
				e.printStackTrace();
				return;
			}
			// Reached on success and when downloadFile returns false; in the latter case obj is
			// null.
			sendMsg.obj = bmpResult;
			mHandler.sendMessage(sendMsg);
		}

	}

	// 加载结果回调处理。
	private final Handler mMainHandler = new Handler() {
		// Message codes other than LOAD_END are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ImageManager.LOAD_END:
				Bundle imageTempBundle = msg.getData();
				String imageUrl = imageTempBundle.getString("imageUrl");
				// itemId comes from the request that started the load: if a later loadImage for
				// the same URL replaced the callback, that callback receives the first request's
				// itemId.
				int itemId = imageTempBundle.getInt("itemId");
				Bitmap imageTempBm = (Bitmap) msg.obj;
				// 获取到bitmap时加入缓存
				if (imageTempBm != null)
					addBitmapToCache(imageUrl, imageTempBm);
				// 响应回调
				ImageManager.ImageDownloaderCallback callBack = mCallbackMap
						.remove(imageUrl);
				// The callback was removed above, so a later loadImage for this URL starts a fresh
				// load instead of waiting.
				if (callBack != null) {
					callBack.imageLoaded(imageTempBm, imageUrl, itemId);
				}
				break; 
			}
		}
	};

	/**
	 * Returns null when the file is absent or can't be opened. A file that decodes to null is
	 * deleted so the next load downloads it again.
	 */
	private Bitmap tryLoadFromCache(String filePath) {
		Bitmap bitmap = null;
		if (haveCacheFile(filePath)) {
			try {
				FileInputStream fileInputStream = new FileInputStream(filePath);

				bitmap = ImageTools.decodeBitmap(fileInputStream);
				Log.e("bitmap", "bitmap" + bitmap);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				synchronized (mHardBitmapCache) {
					mHardBitmapCache.clear();
				}
				mSoftBitmapCache.clear();
				System.gc();
				// Short of memory, the file itself is sound: it stays.
				return bitmap;
			}
			if (bitmap == null) {
				File f = new File(filePath);
				f.delete();
			}

		}
		return bitmap;
	}

	/*
	 * 检查包含设计的文件夹是否存在，不存在则创建
	 * 
	 * @return true --表示文件夹存在或者添加和成功
	 */
	private boolean checkCacheDirs() {
		File designerFileDir = new File(cacheFileDirs);
		if (!designerFileDir.exists()) {
			return designerFileDir.mkdirs();
		}
		return true;
	}

	private boolean haveCacheFile(String filePath) {
		File f = new File(filePath);
		Log.e("path", "path" + filePath+"kkk"+f.exists());
		return f.exists();
	}
}
