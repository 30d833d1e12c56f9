/*
 * Lets the user position an image under a square frame and saves the framed part as a 300x300 PNG.
 * onCreate decodes the file named by the imagePath extra into a downsampled bitmap rotated by its
 * EXIF data. If that fails, it finishes with RESULT_CANCELED; otherwise a CropView fills the
 * container. On confirm, CropView.crop maps the frame back to bitmap pixels and saveHead writes a
 * PNG under a head folder in the cache directory. The saved path is returned in imagePath with
 * RESULT_OK; back and cancel both return RESULT_CANCELED.
 */
package com.ralterex.run.util.head;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪：显示 imagePath 指定的图片，拖动、双指缩放调整位置，确定后把方框内的部分裁成正方形头像，
 * 保存为 PNG 文件，以 imagePath 返回保存的文件路径（RESULT_OK）
 */
public class CutHeadActivity extends Activity implements View.OnClickListener {

	/** 头像边长（像素） */
	private static final int HEAD_SIZE = 300;
	/** 读入图片的最大边长，避免内存溢出 */
	private static final int MAX_SIDE = 1280;

	private ImageView img_back;
	private TextView tv_title, tv_cut_cancel, tv_cut_ok;
	private FrameLayout fl_cut_head;
	/**
	 * Assigned only after the bitmap loads; onCreate returns before this when loading fails.
	 */
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_head);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("裁剪头像");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_cut_cancel = (TextView) findViewById(R.id.tv_cut_cancel);
		tv_cut_cancel.setOnClickListener(this);
		tv_cut_ok = (TextView) findViewById(R.id.tv_cut_ok);
		tv_cut_ok.setOnClickListener(this);
		fl_cut_head = (FrameLayout) findViewById(R.id.fl_cut_head);

		Bitmap bitmap = loadBitmap(getIntent().getStringExtra("imagePath"));
		if (bitmap == null) {
			Toast.makeText(this, "读取图片失败!", Toast.LENGTH_SHORT).show();
			// On a failed load no crop view is created, and the activity closes at once.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);
		fl_cut_head.addView(cropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
		case R.id.tv_cut_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tv_cut_ok:
			// The output is 300x300 whatever the frame's size on screen. If saving fails, the
			// activity stays open so the user can confirm again.
			String path = saveHead(cropView.crop(HEAD_SIZE));
			if (path != null) {
				setResult(RESULT_OK, new Intent().putExtra("imagePath", path));
				finish();
			} else {
				Toast.makeText(this, "保存头像失败!", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按比例缩小读入图片，并按照片的方向信息旋转
	 */
	private Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only pass reads the image size without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while halving again would still leave a side of at least 1280. E.g.
		// for 4000x3000, 4000/2=2000 continues, 4000/4=1000 stops, so sample is 2 and the decode
		// is 2000x1500.
		while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		// New options clear the bounds-only flag for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// Only the three rotation orientations are handled; any other value leaves degree at
			// 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			// An unreadable EXIF block just leaves the image unrotated.
			e.printStackTrace();
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// Filtering smooths the rotated pixels. The source is recycled only when createBitmap
			// returned a different bitmap.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * 保存头像，返回文件路径，失败返回 null
	 */
	private String saveHead(Bitmap head) {
		// External cache is used first; internal cache is the fallback when external storage is
		// unavailable.
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		dir = new File(dir, "head");
		// Fails only when the folder is missing and cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// A millisecond timestamp in the name keeps successive saves from overwriting each other.
		File file = new File(dir, "head_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect.
			head.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed on every path, including the IOException return.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 裁剪视图：图片可拖动缩放，中间的正方形框为裁剪区域，图片始终铺满该框
	 */
	private static class CropView extends View {
		private final Bitmap bitmap;
		/**
		 * Maps bitmap pixels to view coordinates; every gesture changes it through post
		 * operations.
		 */
		private final Matrix matrix = new Matrix();
		/**
		 * Square crop area in view coordinates; it stays empty until onSizeChanged runs.
		 */
		private final RectF frame = new RectF();
		private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		private final Paint shadowPaint = new Paint();
		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final ScaleGestureDetector scaleDetector;
		private float lastX, lastY;
		/**
		 * -1 means no finger is dragging.
		 */
		private int activePointerId = -1;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			// Translucent black, drawn over everything outside the frame.
			shadowPaint.setColor(0x99000000);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setColor(Color.WHITE);
			framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scales around the gesture's focus point, then fitFrame undoes any zoom-out
					// or shift that would uncover part of the frame.
					matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
							detector.getFocusY());
					fitFrame();
					invalidate();
					return true;
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Leaves a 24dp margin on each side, e.g. a 1080x1500 view at density 3 gets a 936px
			// frame centered at (540,750).
			float margin = 24 * getResources().getDisplayMetrics().density;
			float size = Math.min(w, h) - margin * 2;
			frame.set((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f);
			// 初始：图片刚好铺满方框并居中
			float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
			// Resetting discards any earlier pan or zoom whenever the view size changes.
			matrix.reset();
			matrix.postScale(scale, scale);
			matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2f,
					frame.centerY() - bitmap.getHeight() * scale / 2f);
		}

		/**
		 * 保证图片不小于方框且盖住方框
		 */
		private void fitFrame() {
			// Mapping the bitmap bounds through the matrix gives the image's current on-screen
			// rectangle.
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(rect);
			if (rect.width() < frame.width() || rect.height() < frame.height()) {
				// Enlarges the image about the frame center just enough for both sides to cover
				// the frame again, then maps the bounds once more.
				float scale = Math.max(frame.width() / rect.width(), frame.height() / rect.height());
				matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
				rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				matrix.mapRect(rect);
			}
			float dx = 0, dy = 0;
			// Shifts the image so no gap opens inside the frame. Because the image is at least as
			// large as the frame, only one edge per axis can leave a gap.
			if (rect.left > frame.left) {
				dx = frame.left - rect.left;
			} else if (rect.right < frame.right) {
				dx = frame.right - rect.right;
			}
			if (rect.top > frame.top) {
				dy = frame.top - rect.top;
			} else if (rect.bottom < frame.bottom) {
				dy = frame.bottom - rect.bottom;
			}
			matrix.postTranslate(dx, dy);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The scale detector sees every event first, so pinches are tracked alongside
			// dragging.
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// 抬起的是拖动用的手指时换另一根
				int index = event.getActionIndex();
				if (event.getPointerId(index) == activePointerId) {
					// When the dragging finger lifts, drag tracking switches to the other of the
					// first two pointers.
					int newIndex = index == 0 ? 1 : 0;
					activePointerId = event.getPointerId(newIndex);
					lastX = event.getX(newIndex);
					lastY = event.getY(newIndex);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(activePointerId);
				// If the tracked pointer id is no longer in the event, the move is skipped.
				if (index < 0) {
					break;
				}
				float x = event.getX(index);
				float y = event.getY(index);
				// Dragging is paused during a pinch, but the last position still updates, so the
				// image does not jump when the pinch ends.
				if (!scaleDetector.isInProgress()) {
					matrix.postTranslate(x - lastX, y - lastY);
					fitFrame();
					invalidate();
				}
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;
			default:
				break;
			}
			// Always consumes the event, so this view receives the whole gesture.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The whole bitmap is drawn first. Four rectangles then darken the areas above, below,
			// left and right of the frame, and the frame outline is drawn last.
			canvas.drawBitmap(bitmap, matrix, bitmapPaint);
			// 方框外变暗
			canvas.drawRect(0, 0, getWidth(), frame.top, shadowPaint);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadowPaint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadowPaint);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadowPaint);
			canvas.drawRect(frame, framePaint);
		}

		/**
		 * 把方框内的图片裁出，缩放为 size×size
		 */
		Bitmap crop(int size) {
			RectF src = new RectF(frame);
			// Before layout the frame is empty, so the crop falls back to the bitmap's centered
			// square.
			if (frame.isEmpty()) {
				// 还没有布局：取图片中间的正方形
				int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
				src.set((bitmap.getWidth() - side) / 2f, (bitmap.getHeight() - side) / 2f,
						(bitmap.getWidth() + side) / 2f, (bitmap.getHeight() + side) / 2f);
			} else {
				Matrix inverse = new Matrix();
				matrix.invert(inverse);
				// The inverse matrix turns the on-screen frame into bitmap pixel coordinates.
				inverse.mapRect(src);
			}
			// Rounded to whole pixels and clamped inside the bitmap.
			Rect srcRect = new Rect(Math.max(0, Math.round(src.left)), Math.max(0, Math.round(src.top)),
					Math.min(bitmap.getWidth(), Math.round(src.right)),
					Math.min(bitmap.getHeight(), Math.round(src.bottom)));
			Bitmap head = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(head);
			// Scales the source square into the size-by-size target through the filtering paint,
			// e.g. a 624px source becomes 300px.
			canvas.drawBitmap(bitmap, srcRect, new Rect(0, 0, size, size), bitmapPaint);
			return head;
		}
	}
}
