/*
 * Static helpers: an MD5 hex name for cache files, a stream-to-bitmap decoder, and two
 * pass-throughs to Tools.
 */
package com.evroren.beautifulphotodesigner.service;

import android.common.Tools;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * ImageManager用到的图片工具：文件名摘要、下载、解码和移动。
 */
public class ImageTools {

	// 字符串的MD5值（32位小写十六进制），用作缓存文件名
	public static String getMD5Str(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing 0x100 and dropping the first char keeps leading zeros: byte 0x0a gives
				// "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including a null text, returns null instead of throwing.
			return null;
		}
	}

	public static boolean downloadFile(Context context, String url, File dir, String name) {
		return Tools.downloadFile(context, url, dir, name);
	}

	// 解码后关闭输入流
	public static Bitmap decodeBitmap(InputStream is) {
		// decodeStream returns null for data it cannot decode; the stream is closed either way.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	public static boolean moveTo(File target, File source) {
		return Tools.moveTo(target, source);
	}
}
