/*
 * Each IconCache keeps its own LruCache sized in kilobytes. On a miss it queues a Volley
 * ImageRequest on the app-wide queue from VolleyOnly; the response is rounded if asked for, cached
 * under its url and shown.
 */
package com.ralterex.run.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageRequest;

/**
 * 图片工具：按 url 下载图片显示到 ImageView，并在内存中缓存。
 */
public class ImageUtil {

	/** 圆形头像缓存：下载后裁成圆形再显示 */
	public static final IconCache ICON_CACHE_ROUND = new IconCache(true);

	public static class IconCache {

		private final boolean round;

		private final LruCache<String, Bitmap> cache;

		IconCache(boolean round) {
			this.round = round;
			// The budget is a sixteenth of the heap limit, in KB, and sizeOf also counts in KB so
			// both use one unit: a 64 MB limit gives 4096 KB.
			int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
			cache = new LruCache<String, Bitmap>(maxKb) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount() / 1024;
				}
			};
		}

		/**
		 * 显示 url 对应的图片。缓存里有就直接显示，没有就下载；
		 * 下载回来时只有 view 的 tag 仍是这个 url 才显示（列表复用的 View 可能已换了图）。
		 */
		public void get(final String url, final ImageView view) {
			if (TextUtils.isEmpty(url) || view == null) {
				return;
			}
			Bitmap bitmap = cache.get(url);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				return;
			}
			ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {

				@Override
				public void onResponse(Bitmap response) {
					// Rounding happens before caching, so later cache hits need no more work.
					Bitmap show = round ? RoundBitmapCache.toRound(response) : response;
					cache.put(url, show);
					Object tag = view.getTag();
					// A view with no tag takes the image even if it has been reused for another
					// url.
					if (tag == null || url.equals(tag.toString())) {
						view.setImageBitmap(show);
					}
				}
			}, 0, 0, ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// 下载失败时保留原来的图片
				}
			});
			VolleyOnly.getInstance(view.getContext().getApplicationContext())
					.getRequestQueue().add(request);
		}
	}
}
