/*
 * Background job that loads one image and reports back. configure must be called before run,
 * because run uses the reply handler, the target file and the URL. Every path sends exactly one
 * message with what 1, carrying imageUrl and itemId plus the bitmap, which may be null. When
 * caching is on, a decodable file on disk is used first; otherwise the image is downloaded and
 * then decoded.
 */
package android.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class ImageDownloadTask implements Runnable {

	private Handler replyHandler;

	private File targetDir;

	private String fileName;

	private String url;

	private int itemId;

	private ImageManager imageManager;

	ImageDownloadTask(ImageManager imageManager) {
		this.imageManager = imageManager;
	}

	public final void configure(Handler replyHandler, File targetDir,
			String fileName, String url, int itemId) {
		this.replyHandler = replyHandler;
		this.targetDir = targetDir;
		this.fileName = fileName;
		this.url = url;
		this.itemId = itemId;
	}

	@Override
	public void run() {
		// Lowers the thread priority so decoding and downloading yield to UI work.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Bitmap bitmap = null;
		// Code 1 is the only case ImageLoadHandler handles.
		Message message = replyHandler
				.obtainMessage(1);
		Bundle bundle = new Bundle();
		bundle.putString("imageUrl", url);
		bundle.putInt("itemId", itemId);
		message.setData(bundle);
		if (imageManager.isCacheEnabled()) {
			File imageFile = new File(targetDir, fileName);
			bitmap = imageManager.decodeFile(imageFile);
			if (bitmap != null) {
				message.obj = bitmap;
				replyHandler.sendMessage(message);
				return;
			}
		}
		if (Tools.downloadFile(imageManager.context,url, targetDir, fileName)) {
			File imgFile = new File(targetDir, fileName);
			bitmap = imageManager.decodeFile(imgFile);
		}
		// A null bitmap is still sent, so the waiting callback is released even when the load
		// fails.
		message.obj = bitmap;
		replyHandler.sendMessage(message);
	}
}
