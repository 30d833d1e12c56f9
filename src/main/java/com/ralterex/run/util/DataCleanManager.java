/*
 * Sums and clears the app's internal cache folder and, when external storage is mounted, its
 * external cache folder, walking each tree recursively with java.io.File. The size is returned as
 * one human-readable string built by getFormatSize.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小统计和清除：应用内部缓存目录和外部存储上的缓存目录（图片缓存、网页缓存等都在其中）
 */
public class DataCleanManager {

	/**
	 * 缓存总大小，如 "1.25MB"
	 */
	public static String getTotalCacheSize(Context context) {
		long cacheSize = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheSize += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(cacheSize);
	}

	/**
	 * 清除全部缓存
	 */
	public static void clearAllCache(Context context) {
		deleteDir(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteDir(context.getExternalCacheDir());
		}
	}

	/**
	 * 删除目录下的全部文件，目录本身保留
	 */
	private static void deleteDir(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		// listFiles gives null on an I/O error, and then nothing is deleted.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteDir(child);
			}
			// Children are emptied first because File.delete() only removes an empty folder.
			child.delete();
		}
	}

	/**
	 * 目录（含子目录）中文件的总字节数
	 */
	private static long getFolderSize(File file) {
		long size = 0;
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		File[] fileList = file.listFiles();
		if (fileList == null) {
			return 0;
		}
		for (File child : fileList) {
			size += getFolderSize(child);
		}
		return size;
	}

	/**
	 * 格式化大小
	 */
	private static String getFormatSize(double size) {
		// Example: 1,310,720 bytes is 1280 KB, then 1.25 MB, which is below 1 GB, so the result is
		// "1.25MB"; anything under 1024 bytes gives "0K".
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return "0K";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}
}
