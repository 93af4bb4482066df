/*
 * Shared singleton of bitmap helpers. It chooses a cache directory, decodes a file down-sampled to
 * a target size, recompresses a bitmap as JPEG in memory, and writes a JPEG to a file.
 */
package com.seldevo.weloan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	private static ImageUtil instance = new ImageUtil();

	public static ImageUtil getInstance() {
		return instance;
	}

	/**
	 * 应用的缓存目录, 有SD卡时在SD卡上
	 */
	public String getDiskCacheDir(Context context) {
		File dir = null;
		// The external cache is tried only when storage is mounted, and getExternalCacheDir can
		// still give null, so the internal cache is the fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath();
	}

	/**
	 * 按宽高缩小读取图片
	 */
	public Bitmap getSmallBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles the sample size while both halved sides stay at or above the target. For
		// example, a 960x1280 file asked for 480x640 gets 2, because 480 and 640 still fit, and
		// stops before 4, so it decodes at 480x640.
		while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 按质量压缩成JPEG
	 */
	public Bitmap compressBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Decoding the bytes again returns a new bitmap that carries the loss of the given
		// quality.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * 以JPEG格式保存到目录dir下
	 */
	public void saveImageToSDCoard(String dir, String name, Bitmap bitmap) {
		File folder = new File(dir);
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			// A write failure is printed to the log and is not reported to the caller.
			e.printStackTrace();
		}
	}
}
