/*
 * Volley ImageCache over one static LruCache shared by all instances. putBitmap stores the
 * circular copy made by toRound, so getBitmap returns rounded bitmaps; ImageUtil also calls
 * toRound directly.
 */
package com.ralterex.run.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 圆形头像缓存:存入时把图片裁成居中的圆形再缓存,
 * 之后从缓存取出的都是圆图(配合 CircleImageView 显示头像)。
 */
public class RoundBitmapCache implements ImageCache {

	private static LruCache<String, Bitmap> mCache;

	public RoundBitmapCache() {
		synchronized (RoundBitmapCache.class) {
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
		if (url != null && bitmap != null) {
			mCache.put(url, toRound(bitmap));
		}
	}

	/** 取图片中间的正方形,裁成圆形 */
	public static Bitmap toRound(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A bitmap with a zero-length side is returned unchanged, because createBitmap rejects a
		// size of 0.
		if (size <= 0) {
			return bitmap;
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// Shifts the source so its centred square lands at the origin: a 300x200 bitmap moves left
		// by 50, giving a 200x200 circle.
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f,
				-(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
