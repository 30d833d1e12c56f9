/*
 * Records a new gesture password in two draws. The GestureContentView callback runs once per
 * finished draw: a first draw of at least four characters is remembered in mFirstPassword. A
 * matching second draw is saved to the preferences and ends the screen with RESULT_OK. A mismatch
 * asks again and keeps the first draw. The reset text restarts the first step, and the back image
 * leaves without saving.
 */
package com.ralterex.run.person;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.widget.GestureContentView;
import com.ralterex.run.widget.GestureDrawline;
import com.ralterex.run.widget.LockIndicator;

/**
 * 设置手势密码：绘制两次一致后保存 USER_SIGN_PWD，并打开手势密码 SET_SIGN
 */
public class PersonSignPwd extends Activity implements View.OnClickListener {
	private ImageView img_back;
	private TextView tv_title;
	private TextView mTextReset;
	private TextView mTextTip;
	private FrameLayout mGestureContainer;
	private GestureContentView mGestureContentView;
	private LockIndicator mLockIndicator;

	/**
	 * True while waiting for the first draw; together with mFirstPassword it forms the two-step
	 * state that onGestureCodeInput and the reset button both change.
	 */
	private boolean mIsFirstInput = true;
	// 第一次绘制的手势
	private String mFirstPassword = null;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_sign_pwd);
		setUpViews();
	}

	private void setUpViews() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("设置手势密码");

		mTextReset = (TextView) findViewById(R.id.text_reset);
		mTextReset.setText("重新设置");
		mTextReset.setVisibility(View.INVISIBLE);
		mTextReset.setOnClickListener(this);
		mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
		mLockIndicator.setPath("");
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mTextTip.setText("请绘制解锁图案，至少连接4个点");

		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {

			@Override
			public void onGestureCodeInput(String inputCode) {
				// Short codes are rejected without touching the two-step state, so a short draw on
				// the second step still keeps the first draw.
				if (TextUtils.isEmpty(inputCode) || inputCode.length() < 4) {
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>最少链接4个点, 请重新输入</font>"));
					shake();
					mGestureContentView.clearDrawlineState(0L);
					return;
				}
				if (mIsFirstInput) {
					// 第一次绘制，记下后再确认一次
					mFirstPassword = inputCode;
					mIsFirstInput = false;
					// The indicator now shows the first draw while the user makes the confirming
					// draw.
					mLockIndicator.setPath(inputCode);
					mTextTip.setText("请再次绘制解锁图案");
					mTextReset.setVisibility(View.VISIBLE);
					mGestureContentView.clearDrawlineState(0L);
				} else if (inputCode.equals(mFirstPassword)) {
					// 两次一致，保存
					mGestureContentView.clearDrawlineState(0L);
					// The code is stored before the switch is turned on; the setting screen treats
					// the password as open only when both values are present.
					preferences.edit().putString(Common.USER_SIGN_PWD, inputCode).commit();
					preferences.edit().putBoolean(Common.ON_OFF_SIGN_PWD, true).commit();
					Toast.makeText(PersonSignPwd.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
					// The setting screen opens this with startActivity and rereads the preferences
					// in onResume rather than reading this result.
					setResult(RESULT_OK);
					finish();
				} else {
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>与上一次绘制不一致，请重新绘制</font>"));
					shake();
					// 保持绘制的线，1.3秒后清除
					mGestureContentView.clearDrawlineState(1300L);
				}
			}

			// Both check callbacks stay empty because this screen only records a gesture and never
			// compares one against a stored code.
			@Override
			public void checkedSuccess() {

			}

			@Override
			public void checkedFail() {

			}
		});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
	}

	private void shake() {
		Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		mTextTip.startAnimation(shakeAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			// Leaving this way saves nothing and sets no result, so the caller sees
			// RESULT_CANCELED.
			finish();
			break;
		case R.id.text_reset:
			// 重新绘制第一次
			mIsFirstInput = true;
			mFirstPassword = null;
			mLockIndicator.setPath("");
			mTextTip.setText("请绘制解锁图案，至少连接4个点");
			mTextReset.setVisibility(View.INVISIBLE);
			mGestureContentView.clearDrawlineState(0L);
			break;
		default:
			break;
		}
	}
}
