package com.ralterex.run.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.Constants;

/**
 * The start button of a GPS run. A tap on "开始" counts down 3, 2, 1 and sends the start
 * broadcast; while running a tap on "暂停" sends the pause broadcast; when paused it shows "继续"
 * and "结束". "继续" goes through the listener's continueClick, whose "nocounttime" broadcast this
 * button's own receiver turns into the continue broadcast without a new count down. "结束" ends the
 * run only by a long press (a tap reminds of that), and sends the end broadcast.
 * <p>
 * The receiver is registered on the context the button was inflated in (the activity), which
 * unregisters it through getMyReceiver(). While the button is not clickable its inner buttons do
 * nothing.
 */
public class MisportButton extends RelativeLayout {

	public interface MiSportButtonClickListener {
		void finishClick();

		void continueClick();
	}

	public interface MiSportButtonLongClickListener {
		void longPressClick();
	}

	private static final int STATE_READY = 0;
	private static final int STATE_COUNT_DOWN = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_FINISHED = 4;
	private static final int COUNT_DOWN_SECONDS = 3;

	private int state = STATE_READY;
	private int countDown;
	private TextView tvMain;
	private TextView tvContinue;
	private TextView tvFinish;
	private TextView tvHint;
	private MiSportButtonClickListener clickListener;
	private MiSportButtonLongClickListener longClickListener;
	private BroadcastReceiver myReceiver;

	private final Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			countDown--;
			if (countDown > 0) {
				tvMain.setText(String.valueOf(countDown));
				postDelayed(this, 1000);
			} else {
				state = STATE_RUNNING;
				showState();
				send(Constants.BROAD_CAST_ACTION);
			}
		}
	};

	public MisportButton(Context context) {
		super(context);
		init(context);
	}

	public MisportButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MisportButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.misport_button, this, true);
		tvMain = (TextView) findViewById(R.id.tv_misport_main);
		tvContinue = (TextView) findViewById(R.id.tv_misport_continue);
		tvFinish = (TextView) findViewById(R.id.tv_misport_finish);
		tvHint = (TextView) findViewById(R.id.tv_misport_hint);
		tvMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClickable()) {
					return;
				}
				if (state == STATE_READY) {
					state = STATE_COUNT_DOWN;
					countDown = COUNT_DOWN_SECONDS;
					showState();
					postDelayed(countDownRunnable, 1000);
				} else if (state == STATE_RUNNING) {
					state = STATE_PAUSED;
					showState();
					send(Constants.BROAD_CAST_PAUSETIME_ACTION);
				}
			}
		});
		tvContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClickable() || state != STATE_PAUSED) {
					return;
				}
				if (clickListener != null) {
					clickListener.continueClick();
				} else {
					goOn();
				}
			}
		});
		tvFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isClickable() || state != STATE_PAUSED) {
					return;
				}
				tvHint.setText("长按“结束”结束运动");
				if (clickListener != null) {
					clickListener.finishClick();
				}
			}
		});
		tvFinish.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isClickable() || state != STATE_PAUSED) {
					return false;
				}
				state = STATE_FINISHED;
				showState();
				send(Constants.BROAD_CAST_ENDTIME_ACTION);
				if (longClickListener != null) {
					longClickListener.longPressClick();
				}
				return true;
			}
		});
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Continuing goes on at once, with no count down.
				if (Constants.BROAD_CAST_NOTCOUNTTIME_ACTION.equals(intent.getAction())
						&& state == STATE_PAUSED) {
					goOn();
				}
			}
		};
		context.registerReceiver(myReceiver, new IntentFilter(
				Constants.BROAD_CAST_NOTCOUNTTIME_ACTION));
		showState();
	}

	private void goOn() {
		state = STATE_RUNNING;
		showState();
		send(Constants.BROAD_CAST_GOONTIME_ACTION);
	}

	private void send(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}

	private void showState() {
		tvMain.setVisibility(state == STATE_PAUSED ? View.GONE : View.VISIBLE);
		tvContinue.setVisibility(state == STATE_PAUSED ? View.VISIBLE : View.GONE);
		tvFinish.setVisibility(state == STATE_PAUSED ? View.VISIBLE : View.GONE);
		switch (state) {
		case STATE_READY:
			tvMain.setText("开始");
			tvMain.setBackgroundResource(R.drawable.sport_btn_start);
			tvHint.setText("点击开始运动");
			break;
		case STATE_COUNT_DOWN:
			tvMain.setText(String.valueOf(countDown));
			tvMain.setBackgroundResource(R.drawable.sport_btn_count);
			tvHint.setText("准备开始");
			break;
		case STATE_RUNNING:
			tvMain.setText("暂停");
			tvMain.setBackgroundResource(R.drawable.sport_btn_pause);
			tvHint.setText("点击暂停运动");
			break;
		case STATE_PAUSED:
			tvHint.setText("已暂停");
			break;
		default:
			tvMain.setText("已结束");
			tvMain.setBackgroundResource(R.drawable.sport_btn_end);
			tvHint.setText("");
			break;
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Dimmed while the screen keeps the button shut (no GPS yet).
		setAlpha(clickable ? 1f : 0.4f);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(countDownRunnable);
		super.onDetachedFromWindow();
	}

	public void setMiSportBtnClickListener(MiSportButtonClickListener listener) {
		this.clickListener = listener;
	}

	public void setMiSportBtnLongClickListener(MiSportButtonLongClickListener listener) {
		this.longClickListener = listener;
	}

	public BroadcastReceiver getMyReceiver() {
		return myReceiver;
	}
}
