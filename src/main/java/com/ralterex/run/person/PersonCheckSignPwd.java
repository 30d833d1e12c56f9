/*
 * Checks a gesture pattern drawn on screen against the one saved in shared preferences under
 * "USER_SIGN_PWD". The title passed in the "lookinfo" extra labels the screen and also picks what
 * happens after a match: return a result saying the gesture lock is now off, open the main screen,
 * or open PersonSignPwd to set a new pattern. After a wrong pattern, the reset text switches to a
 * prompt that leads to UserLoginResultActivity with a flag to clear the gesture. setUpViews must
 * run before setUpListeners, because the listeners are attached to views that setUpViews looks up.
 */
package com.ralterex.run.person;

import android.app.Activity;
import android.content.Intent;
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

import com.ralterex.run.R;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.user.UserLoginResultActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.widget.GestureContentView;
import com.ralterex.run.widget.GestureDrawline;
import com.ralterex.run.widget.LockIndicator;

/**
 * 验证手势密码
 */
public class PersonCheckSignPwd extends Activity implements
		View.OnClickListener {
	public static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
	public static final String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";
	public static final String PARAM_IS_FIRST_ADVICE = "PARAM_IS_FIRST_ADVICE";
	private String titleTxt;
	private TextView tv_title;
	// UI 对象
	private TextView mTextReset;
	private TextView mTextTip;
	private FrameLayout mGestureContainer;
	private GestureContentView mGestureContentView;
	private LockIndicator mLockIndicator;

	// 意图
	private String mParamPhoneNumber;
	private int mParamIntentCode;
	private String mParamSetUpcode = null;
	private boolean mIsFirstInput = true;
	private String myPassword = null;
	private String mConfirmPassword = null;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_sign_pwd);
		Intent intent = getIntent();
		// May be null. It selects the post-match route in the gesture callback, and a null or
		// empty value also falls back to the default title below.
		titleTxt = intent.getStringExtra("lookinfo");
		setUpViews();
		setUpListeners();
	}

	private void setUpViews() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		// Read once when the screen is built, so the comparison always uses the pattern that was
		// stored at that moment.
		myPassword = preferences.getString("USER_SIGN_PWD", "");
		iv_back = (ImageView) findViewById(R.id.img_back);
		// While the back image stays hidden it cannot be tapped, so the img_back branch in onClick
		// is not reached from this screen.
		iv_back.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		if (titleTxt != null && !titleTxt.isEmpty()) {
			tv_title.setText(titleTxt);
		} else {
			tv_title.setText("验证手势密码");
		}
		
		mTextReset = (TextView) findViewById(R.id.text_reset);
		
		mTextReset.setText(R.string.input_sign_password_tv);
		mTextReset.setClickable(false);
		mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);

		mTextTip = (TextView) findViewById(R.id.text_tip);
		// 初始化一个显示各个点的viewGroup
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		// The callback receives each finished drawing as a code string. It validates the length,
		// compares the code with the stored pattern, and then routes or reports the failure.
		mGestureContentView = new GestureContentView(this, false, "",
				new GestureDrawline.GestureCallBack() {

					@Override
					public void onGestureCodeInput(String inputCode) {
						// Codes shorter than four characters are rejected before any comparison.
						// For example, "123" shows the red hint and the drawing is cleared at
						// once, with no delay.
						if (!isInputPassValidate(inputCode)) {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>最少链接4个点, 请重新输入</font>"));
							mGestureContentView.clearDrawlineState(0L);
							return;
						} 

						// This is an exact string match against the stored pattern.
						if (inputCode.equals(myPassword)) {
							mGestureContentView.clearDrawlineState(0L);
							// 验证通过
							if (titleTxt != null) {
								if (titleTxt.equals("关闭手势密码")) {
									Intent intent = new Intent();
									// The false flag tells the calling screen that the gesture
									// lock was switched off. It only reaches that screen if this
									// one was started for a result.
									intent.putExtra("isSignPwdOpen", false);
									setResult(RESULT_OK, intent);
									finish();
									
								} else if (titleTxt.equals("验证手势密码")) {
									// This screen is finished as it hands over, so pressing back
									// on the next screen does not return to the check.
									finish();
									startActivity(new Intent(PersonCheckSignPwd.this, DabuMainActivity.class));
									
								} else if (titleTxt.equals("输入原手势密码")) {
									finish();
									// Passing the check with the old pattern leads to the screen
									// where a new pattern is set.
									startActivity(new Intent(PersonCheckSignPwd.this, PersonSignPwd.class));
								}
								
							} else {
								finish();
								startActivity(new Intent(PersonCheckSignPwd.this, DabuMainActivity.class));
							}
							
						} else {
							// 验证失败
							mTextReset
									.setText(R.string.go_modify_sign_password_tv);
							// After the first miss, the reset text becomes a way out through the
							// login flow.
							mTextReset.setClickable(true);
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>手势密码错误</font>"));
							// 左右移动动画
							Animation shakeAnimation = AnimationUtils
									.loadAnimation(PersonCheckSignPwd.this,
											R.anim.shake);
							mTextTip.startAnimation(shakeAnimation);
							
							// 保持绘制的线，1.3秒后清除
							mGestureContentView.clearDrawlineState(1300L);
						}
						mIsFirstInput = false;
					}

					@Override
					public void checkedSuccess() {

					}

					@Override
					public void checkedFail() {

					}
				});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
		// An empty path leaves the indicator with no points selected.
		updateCodeList("");
	}

	/**
	 * Assigned in setUpViews and used in setUpListeners, so it is still null if the listeners are
	 * attached first.
	 */
	private ImageView iv_back;
	private void setUpListeners() {
		iv_back.setOnClickListener(this);
		mTextReset.setOnClickListener(this);
	}

	/**
	 * 更新指示器
	 * 
	 * @param inputCode
	 */
	private void updateCodeList(String inputCode) {
		// 更新选中的图案
		mLockIndicator.setPath(inputCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			Intent intent = new Intent();
			// Going back reports that the gesture lock is still on.
			intent.putExtra("isSignPwdOpen", true);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.text_reset:
			Intent intent1 = new Intent(this, UserLoginResultActivity.class);
			// The flag is handed to the login result screen. This screen then finishes, so back
			// from there does not land here.
			intent1.putExtra("isClearSignPwd", true);
			startActivity(intent1);
			finish();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 验证输入的密码长度 不能小于4位
	 * 
	 * @return
	 */
	private boolean isInputPassValidate(String inputPassword) {
		// TextUtils.isEmpty covers both null and "". For example, "1234" passes and "123" fails.
		if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
			return false;
		}
		return true;
	}
}
