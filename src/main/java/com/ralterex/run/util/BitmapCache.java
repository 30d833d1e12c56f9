/*
 * Keeps downloaded bitmaps in memory for Volley's image loader, keyed by URL, in one static cache
 * that the first constructor call creates.
 */
package com.ralterex.run.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 图片内存缓存(Volley ImageLoader 用)。
 * 所有实例共用一个按字节计算大小的 LruCache(进程可用内存的 1/8),
 * 所以每次 new BitmapCache() 也能命中之前下载过的图片。
 */
public class BitmapCache implements ImageCache {

	private static LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		synchronized (BitmapCache.class) {
			if (mCache == null) {
				mCache = newCache(8);
			}
		}
	}

	/** 建一个占用进程最大内存 1/part 的缓存 */
	static LruCache<String, Bitmap> newCache(int part) {
		// With 256 MB of max heap and part 8, the limit is 32 MB.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / part);
		return new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size is counted in bytes; a 100 by 100 ARGB_8888 bitmap has 400-byte rows and
				// counts 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// Nulls are skipped because LruCache.put rejects a null key or value.
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}
}
