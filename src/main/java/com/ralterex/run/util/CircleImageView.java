/*
 * Image view that can load a network bitmap through a Volley ImageLoader, and draws whatever
 * drawable it holds clipped to a centred circle. mUrl names the load that may still change the
 * image: each listener compares its own url with mUrl. Direct setImageBitmap or setImageResource
 * calls clear mUrl and cancel the pending request, so a late response cannot overwrite them.
 * Loaded, default and error images go through super's setters so they do not cancel the load
 * themselves.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * 圆形头像。
 * 和 Volley 的 NetworkImageView 一样可以 setImageUrl(url, imageLoader) 加载网络图片,
 * 加载中显示 setDefaultImageResId 的图,失败显示 setErrorImageResId 的图;
 * 也可以直接 setImageBitmap / setImageResource(会取消还没回来的网络请求)。
 * 显示时把内容裁成居中的圆形。
 */
public class CircleImageView extends ImageView {

	private String mUrl;
	private int mDefaultImageId;
	private int mErrorImageId;
	private ImageContainer mImageContainer;
	private final Path mClipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only an explicit android:scaleType in the layout XML overrides the CENTER_CROP default,
		// which fills the box before the circle clips it.
		if (attrs == null
				|| attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * 加载网络图片,url 为空时显示默认图。同一个 url 重复设置不会重新加载。
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		if (mImageContainer != null) {
			if (url != null && url.equals(mImageContainer.getRequestUrl())) {
				return;
			}
			// Any other url cancels the old request, so its response cannot land on a view that
			// now wants a different image.
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
		mUrl = url;
		showDefault();
		if (TextUtils.isEmpty(url) || imageLoader == null) {
			return;
		}
		final String requestUrl = url;
		ImageContainer container = imageLoader.get(url, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				// The url check drops responses for a url the view has since moved away from; a
				// null bitmap leaves the default image in place.
				if (bitmap != null && requestUrl.equals(mUrl)) {
					CircleImageView.super.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (requestUrl.equals(mUrl) && mErrorImageId != 0) {
					CircleImageView.super.setImageResource(mErrorImageId);
				}
			}
		}, getWidth(), getHeight());
		// The listener may already have run inside get(), so the container is kept only while this
		// url is still the wanted one.
		if (requestUrl.equals(mUrl)) {
			mImageContainer = container;
		}
	}

	private void showDefault() {
		if (mDefaultImageId != 0) {
			super.setImageResource(mDefaultImageId);
		} else {
			super.setImageBitmap(null);
		}
	}

	/** 直接设置的图片优先:取消还没有回来的网络图片 */
	private void cancelLoad() {
		mUrl = null;
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		cancelLoad();
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageResource(int resId) {
		cancelLoad();
		super.setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		// Example: a 100x80 view with 10 px padding on each side gives an 80x60 content box,
		// radius 30 and centre (50, 40).
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(w, h) / 2f;
		mClipPath.reset();
		mClipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius,
				Path.Direction.CW);
		// Saving and restoring the canvas limits the clip to this draw, so later drawing on the
		// same canvas is not cut.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
