/*
 * Volley ImageCache backed by one static LruCache shared by every instance, created lazily under a
 * class lock so concurrent constructors make it only once.
 */
package com.ralterex.run.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 头像缓存(HeaderImageLoader 用)。
 * 头像单独放在一个较小的 LruCache 里(进程可用内存的 1/16),
 * 列表里的大图不会把排行榜的头像挤出缓存。
 */
public class HeaderBitmapCache implements ImageCache {

	private static LruCache<String, Bitmap> mCache;

	public HeaderBitmapCache() {
		synchronized (HeaderBitmapCache.class) {
			if (mCache == null) {
				mCache = BitmapCache.newCache(16);
			}
		}
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// Null keys and bitmaps are skipped because LruCache.put rejects null.
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}
}
