/*
 * Draws a 3×3 lock grid and turns one finger stroke into a digit string. onSizeChanged fixes the
 * nine centres and the radius. Touch events feed hitPoint and select, which append indices to
 * selected and mark pointState. On finger up the code is built and handed to the callback, and
 * touches stay locked until clearDrawlineState or a cancel resets that shared state. onDraw
 * renders from selected, pointState, isWrong and the finger position.
 */
package com.ralterex.run.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ralterex.run.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的绘制层：画 3×3 的点和连线，跟踪手指。
 * 点依次编号 1-9（从左到右、从上到下），手势密码就是经过的点的编号串，如 "1235"。
 * 手指抬起后停止绘制，直到调用 clearDrawlineState 清除。
 */
public class GestureDrawline extends View {

	private static final int COLOR_NORMAL = 0xFFBBBBBB;
	private static final int COLOR_SELECTED = 0xFFFF6633;
	private static final int COLOR_WRONG = 0xFFC70C1E;

	/** 9 个点的圆心 x、y 和状态（Common.POINT_STATE_*） */
	private final float[] centerX = new float[9];
	private final float[] centerY = new float[9];
	private final int[] pointState = new int[9];
	private float radius;

	/** 已连上的点（下标 0-8） */
	private final List<Integer> selected = new ArrayList<Integer>();
	private float fingerX, fingerY;
	private boolean isTouching = false;
	/** 抬起手指后为 false，清除后恢复 */
	private boolean isDrawEnable = true;
	private boolean isWrong = false;

	private final Paint circlePaint;
	private final Paint dotPaint;
	private final Paint linePaint;

	private boolean isVerify;
	private String passWord;
	private GestureCallBack callBack;

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearState();
		}
	};

	/**
	 * @param context 上下文
	 * @param isVerify 为 true 时抬手后与 passWord 比较并回调 checkedSuccess/checkedFail，
	 *            否则回调 onGestureCodeInput
	 * @param passWord 要验证的密码
	 * @param callBack 回调
	 */
	public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
		super(context);
		this.isVerify = isVerify;
		this.passWord = passWord;
		this.callBack = callBack;
		float density = getResources().getDisplayMetrics().density;

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2 * density);

		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setStyle(Paint.Style.FILL);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4 * density);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The grid is the largest centred square. For w=900 and h=1200: size=900, cell=300,
		// left=0, top=150, radius=90, so index 4 sits at (450, 600).
		float size = Math.min(w, h);
		float cell = size / 3f;
		float left = (w - size) / 2f;
		float top = (h - size) / 2f;
		radius = cell * 0.3f;
		for (int i = 0; i < 9; i++) {
			centerX[i] = left + cell * (i % 3) + cell / 2f;
			centerY[i] = top + cell * (i / 3) + cell / 2f;
		}
	}

	/**
	 * 手指所在的点，没有返回 -1
	 */
	private int hitPoint(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX[i];
			float dy = y - centerY[i];
			// Squared distances avoid a square root. 1.44 is 1.2 squared, so a hit reaches 1.2
			// radii, 108 px when radius is 90. That is short of half the 300 px spacing, so no two
			// hit areas overlap.
			if (dx * dx + dy * dy <= radius * radius * 1.44f) {
				return i;
			}
		}
		return -1;
	}

	private void select(int index) {
		// Misses (-1) and points already in the stroke are ignored, so each point appears at most
		// once in the code.
		if (index < 0 || selected.contains(index)) {
			return;
		}
		if (!selected.isEmpty()) {
			// 两点之间正好隔着一个点（如 1 到 3）时，中间的点也连上
			int last = selected.get(selected.size() - 1);
			int r1 = last / 3, c1 = last % 3, r2 = index / 3, c2 = index % 3;
			// Even row and column sums mean a grid point lies exactly halfway: 0→2 gives middle 1,
			// 0→8 and 1→7 give 4, 0→6 gives 3. Adjacent and knight-move pairs have an odd sum and
			// skip this.
			if ((r1 + r2) % 2 == 0 && (c1 + c2) % 2 == 0) {
				int middle = (r1 + r2) / 2 * 3 + (c1 + c2) / 2;
				if (!selected.contains(middle)) {
					selected.add(middle);
					pointState[middle] = Common.POINT_STATE_SELECTED;
				}
			}
		}
		// The middle point is added before the target, so the code keeps the order in which the
		// finger passed them.
		selected.add(index);
		pointState[index] = Common.POINT_STATE_SELECTED;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a result is shown, every touch is consumed and ignored.
		if (!isDrawEnable) {
			return true;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the stroke once the finger moves.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Drops any pending delayed clear so it cannot wipe the new stroke.
			removeCallbacks(clearRunnable);
			resetPoints();
			isTouching = true;
			select(hitPoint(fingerX, fingerY));
			break;
		case MotionEvent.ACTION_MOVE:
			select(hitPoint(fingerX, fingerY));
			break;
		case MotionEvent.ACTION_UP:
			isTouching = false;
			// A stroke that touched no point leaves drawing enabled and sends no callback.
			if (selected.isEmpty()) {
				break;
			}
			isDrawEnable = false;
			String code = getCode();
			if (callBack != null) {
				if (isVerify) {
					// A null passWord never equals the code, so that case always reports
					// checkedFail.
					if (code.equals(passWord)) {
						callBack.checkedSuccess();
					} else {
						callBack.checkedFail();
					}
				} else {
					callBack.onGestureCodeInput(code);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			clearState();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	private String getCode() {
		StringBuilder builder = new StringBuilder();
		for (int index : selected) {
			// Indices are stored 0-8 and shown 1-9, so selected [0, 1, 2, 4] gives "1235".
			builder.append(index + 1);
		}
		return builder.toString();
	}

	/**
	 * 清除绘制状态
	 * 
	 * @param delayTime 大于 0 时先把已连的点和线显示为错误状态，delayTime 毫秒后再清除
	 */
	public void clearDrawlineState(long delayTime) {
		// Removing an earlier timer first means only the latest call decides when the clear
		// happens.
		removeCallbacks(clearRunnable);
		if (delayTime > 0) {
			// A positive delay recolours the stroke as wrong and keeps touches locked until
			// clearRunnable runs; zero or a negative delay clears at once.
			isWrong = true;
			isDrawEnable = false;
			for (int index : selected) {
				pointState[index] = Common.POINT_STATE_WRONG;
			}
			invalidate();
			postDelayed(clearRunnable, delayTime);
		} else {
			clearState();
		}
	}

	private void resetPoints() {
		selected.clear();
		isWrong = false;
		for (int i = 0; i < 9; i++) {
			pointState[i] = Common.POINT_STATE_NORMAL;
		}
	}

	private void clearState() {
		resetPoints();
		isDrawEnable = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 连线
		if (!selected.isEmpty()) {
			// setColor also sets alpha, so the 160 alpha has to be applied after it.
			linePaint.setColor(isWrong ? COLOR_WRONG : COLOR_SELECTED);
			linePaint.setAlpha(160);
			for (int i = 1; i < selected.size(); i++) {
				int a = selected.get(i - 1), b = selected.get(i);
				canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], linePaint);
			}
			// The loose segment to the finger is drawn only while touching, so it vanishes on
			// finger up.
			if (isTouching) {
				int last = selected.get(selected.size() - 1);
				canvas.drawLine(centerX[last], centerY[last], fingerX, fingerY, linePaint);
			}
		}
		// 点
		for (int i = 0; i < 9; i++) {
			int color;
			switch (pointState[i]) {
			case Common.POINT_STATE_SELECTED:
				color = COLOR_SELECTED;
				break;
			case Common.POINT_STATE_WRONG:
				color = COLOR_WRONG;
				break;
			default:
				color = COLOR_NORMAL;
				break;
			}
			circlePaint.setColor(color);
			canvas.drawCircle(centerX[i], centerY[i], radius, circlePaint);
			if (pointState[i] != Common.POINT_STATE_NORMAL) {
				dotPaint.setColor(color);
				canvas.drawCircle(centerX[i], centerY[i], radius / 3f, dotPaint);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops a pending delayed clear so it doesn't run after the view leaves the window.
		removeCallbacks(clearRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * 手势输入回调
	 */
	public interface GestureCallBack {
		/**
		 * 非验证模式下，手指抬起时回调输入的手势
		 */
		void onGestureCodeInput(String inputCode);

		/**
		 * 验证模式下手势正确
		 */
		void checkedSuccess();

		/**
		 * 验证模式下手势错误
		 */
		void checkedFail();
	}
}
