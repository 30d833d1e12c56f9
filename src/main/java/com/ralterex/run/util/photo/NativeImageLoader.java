/*
 * Decodes image files from storage into thumbnails scaled to a target width and height, through
 * one shared instance. loadNativeImage answers from an LruCache keyed by path when it can;
 * otherwise it returns null, queues a decode on a background thread, caches a successful result
 * and posts the callback to the main thread. decodeThumbBitmapForFile reads only the image bounds
 * first, and computeScale turns them into a power-of-two sample size, so a large file is never
 * decoded at full size.
 */
package com.ralterex.run.util.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载器:按 ImageView 的大小把手机里的图片文件解码成缩略图。
 * 解码在后台线程里做,结果放进内存缓存(按路径),再在主线程回调 NativeImageCallBack。
 */
public class NativeImageLoader {

	/** 还没量出控件大小时(宽或高为 0)用的缩略图边长 */
	private static final int DEFAULT_SIZE = 300;

	private static NativeImageLoader mInstance = new NativeImageLoader();

	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * One worker thread, so decodes run one at a time in the order they were requested.
	 */
	private ExecutorService mImageThreadPool = Executors.newSingleThreadExecutor();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private NativeImageLoader() {
		// 内存缓存占进程最大内存的 1/8
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		// The limit is in bytes, one eighth of the heap limit, and sizeOf charges each bitmap its
		// row bytes times its height, so eviction follows memory use rather than entry count.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static NativeImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * 加载本地图片。缓存里有就直接返回;没有就返回 null,后台解码完成后回调 mCallBack。
	 *
	 * @param path      图片文件路径
	 * @param mPoint    ImageView 的宽高,缩略图按它缩小
	 * @param mCallBack 解码完成的回调(主线程);解码失败时 bitmap 为 null
	 */
	public Bitmap loadNativeImage(final String path, final Point mPoint,
			final NativeImageCallBack mCallBack) {
		Bitmap bitmap = mMemoryCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		// A missing Point or a non-positive side falls back to DEFAULT_SIZE, e.g. a Point of (0,
		// 200) gives a 300 by 200 target.
		final int width = (mPoint == null || mPoint.x <= 0) ? DEFAULT_SIZE : mPoint.x;
		final int height = (mPoint == null || mPoint.y <= 0) ? DEFAULT_SIZE : mPoint.y;
		mImageThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap mBitmap = decodeThumbBitmapForFile(path, width, height);
				// A failed decode is not cached, so the next request for that path decodes again;
				// a path requested again before its decode ends is queued and decoded twice.
				if (mBitmap != null) {
					mMemoryCache.put(path, mBitmap);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mCallBack != null) {
							mCallBack.onImageLoader(mBitmap, path);
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * 先只读图片的尺寸,算出缩小倍数,再按倍数解码,避免把大图整个读进内存。
	 */
	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeScale(options, viewWidth, viewHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 缩小倍数:图片宽高都不小于控件宽高的最大 2 的幂 */
	private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
		int inSampleSize = 1;
		int width = options.outWidth;
		int height = options.outHeight;
		// Example: a 4000 by 3000 image for a 300 by 300 view doubles to 8, since 500 by 375 still
		// covers the view but 250 by 187 would not.
		while (width / (inSampleSize * 2) >= viewWidth
				&& height / (inSampleSize * 2) >= viewHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public interface NativeImageCallBack {
		/**
		 * @param bitmap 解码出的缩略图,失败时为 null
		 * @param path   图片路径(用来找回对应的 ImageView)
		 */
		void onImageLoader(Bitmap bitmap, String path);
	}
}
