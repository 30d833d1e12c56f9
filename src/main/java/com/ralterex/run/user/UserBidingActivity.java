/*
 * Runs a registration-and-activation screen: the user enters a phone number, requests an SMS code,
 * types a password twice and submits, with each step posted through the app's shared Volley queue.
 * A successful code request stores the server's key_token in a field, which the later activation
 * request sends back, and starts a 60-second countdown that keeps the send-code button disabled. A
 * successful activation copies the user fields from the response into shared preferences, sets
 * result 1 and finishes. If a login or agreement screen started with request code 0 returns result
 * 1, this screen also sets result 1 and finishes.
 */
package com.ralterex.run.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonStep;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.UtilWebActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户激活界面
 */
public class UserBidingActivity extends BaseActivity implements OnClickListener {
	private TextView tv_title, tv_user_sendcode, tv_user_login,
			tv_register_agree, tv_user_ok;
	private ImageView img_back;
	private EditText edit_user_phone, edit_user_checkcode, edit_user_pwd_1,
			edit_user_pwd_2;
	private CheckBox cbox_register;
	/**
	 * Holds the countdown started after each successful code request; a new timer replaces the
	 * reference each time.
	 */
	private MyCount mc;

	private RequestQueue mQueue;
	private SharedPreferences preferences;
	/**
	 * Starts empty and is only set by a successful code request, so an activation sent before that
	 * carries an empty key_token.
	 */
	private String  key_token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_binding);
		findView();
	}

	private void findView() {
		// The queue and preferences are created here rather than in field initializers, so
		// findView must run in onCreate before any click handler can use them.
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("注册");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		edit_user_phone = (EditText) findViewById(R.id.edit_user_phone);
		tv_user_sendcode = (TextView) findViewById(R.id.tv_user_sendcode);
		tv_user_sendcode.setOnClickListener(this);
		tv_user_login = (TextView) findViewById(R.id.tv_user_login);
		tv_user_login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_user_login.setOnClickListener(this);
		edit_user_checkcode = (EditText) findViewById(R.id.edit_user_checkcode);
		edit_user_pwd_1 = (EditText) findViewById(R.id.edit_user_pwd_1);
		edit_user_pwd_2 = (EditText) findViewById(R.id.edit_user_pwd_2);
		cbox_register = (CheckBox) findViewById(R.id.cbox_register);
		tv_register_agree = (TextView) findViewById(R.id.tv_register_agree);
		tv_register_agree.setOnClickListener(this);
		tv_user_ok = (TextView) findViewById(R.id.tv_user_ok);
		tv_user_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:// 返回键
			onBackPressed();
			break;
		case R.id.tv_user_ok:// 激活确定
			// checkLogin has already shown a toast for the first rule that failed, so nothing else
			// happens when it returns false.
			if (checkLogin()) {
				Biding();
			}
			break;
		case R.id.tv_user_login:// 登录
			// Request code 0 lets onActivityResult close this screen too when login reports result
			// 1.
			startActivityForResult(new Intent(getApplicationContext(),
					UserLoginActivity.class), 0);
			break;
		case R.id.tv_user_sendcode:// 获取验证码
			if (checkPhone()) {
				sendCode();
			}
			break;
		case R.id.tv_register_agree:// 注册协议
			startActivityForResult(new Intent(this,UtilWebActivity.class).putExtra("identity", 4), 0);
			break;
		default:
			break;
		}
	}

	// 激活
	private void Biding() {
		// The step-stop broadcast goes out before the request is queued, so it is sent whether or
		// not activation later succeeds.
		Intent intent_stop=new Intent("org.corn.run.action.STEP_STOP");
		sendBroadcast(intent_stop);
		// startSubmit is matched by stopLoadAndHide in both the success and the error listener.
		startSubmit();
		StringRequest stringRequest = new StringRequest(Method.POST,"https://api.sample.example/system/index.php/Authentication/NewRegister/userActivate/alt/json",
				new Response.Listener<String>() {
					// 请求返回
					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						Toast.makeText(UserBidingActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						// A status of 200 with no show_data only shows the message; nothing is
						// saved and the screen stays open.
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
								PathMap show_data = result
										.getPathMap("show_data");
								// Each key goes through its own editor and its own commit, so
								// every value is written before the next one starts.
								preferences
										.edit()
										.putString("_ACTIVATE_STATUS",
												show_data
														.getString("activate_status"))
										.commit();
								preferences
										.edit()
										.putString("_IS_GIFT_MONEY",
												show_data
														.getString("is_gift_money"))
										.commit();
								preferences
										.edit()
										.putString("_USER_ID",
												show_data.getString("user_id"))
										.commit();
								preferences
										.edit()
										.putString("_USER_TOKEN",
												show_data.getString("token"))
										.commit();
								preferences
										.edit()
										.putString("_FULL_NAME",
												show_data.getString("fullname"))
										.commit();
								preferences
										.edit()
										.putString("_USER_PHONE",
												show_data.getString("mobile"))
										.commit();
								preferences
										.edit()
										.putString(
												"_USER_HEAD",
												show_data
														.getString("head_portrait"))
										.commit();
								// Result 1 is the same value that onActivityResult treats as
								// success from child screens.
								setResult(1);
								finish();
							}
						} else {
							Toast.makeText(UserBidingActivity.this,
									result.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					// 网络异常
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(UserBidingActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("code", edit_user_checkcode.getText().toString());
				map.put("token",
						preferences.getString("_USER_TOKEN", ""));
				map.put("key_token", key_token);
				map.put("mobile", edit_user_phone.getText().toString()
						.trim());
				// Only the second password field is sent; checkLogin has already required it to
				// match the first after trimming.
				map.put("password", edit_user_pwd_2.getText()
						.toString().trim());
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	// 手机号已注册时提示登录
	private void initBidingDialog() {
		// The response can arrive after the activity has begun finishing, and showing a dialog
		// then would fail.
		if (!(this).isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_biding);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and show the soft keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_biding_cancel = (TextView) window
					.findViewById(R.id.tv_biding_cancel);
			TextView tv_biding_ok = (TextView) window
					.findViewById(R.id.tv_biding_ok);
			tv_biding_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			tv_biding_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The typed phone goes to the login screen under the "Phone" extra, and
					// request code 0 lets a successful login close this screen as well.
					startActivityForResult(new Intent(getApplicationContext(),
							UserLoginActivity.class).putExtra("Phone",
							edit_user_phone.getText().toString()), 0);
				}
			});
		}
	}

	// 检查登录信息
	private boolean checkLogin() {
		// The rules are checked in order and only the first failure is reported; for example, a
		// 10-digit phone such as "1380013800" stops here even if every other field is empty.
		if ((edit_user_phone.getText().toString().trim().length() != 11)) {
			Toast.makeText(UserBidingActivity.this, "请填写正确的11位手机号码!",
					Toast.LENGTH_SHORT).show();
		} else if ((edit_user_checkcode.getText().toString().trim().length() == 0)) {
			Toast.makeText(UserBidingActivity.this, "请输入验证码!",
					Toast.LENGTH_SHORT).show();
		} else if ((edit_user_pwd_1.getText().toString().trim().length() == 0)) {
			Toast.makeText(UserBidingActivity.this, "请输入密码!", Toast.LENGTH_SHORT)
					.show();
		} else if ((edit_user_pwd_2.getText().toString().trim().length() == 0)) {
			Toast.makeText(UserBidingActivity.this, "请输入确认密码!",
					Toast.LENGTH_SHORT).show();
		} else if (!(edit_user_pwd_2.getText().toString().trim()
				.equals(edit_user_pwd_1.getText().toString().trim()))) {
			Toast.makeText(UserBidingActivity.this, "两次密码输入不一致!",
					Toast.LENGTH_SHORT).show();
		} else if (!cbox_register.isChecked()) {
			Toast.makeText(UserBidingActivity.this, "请勾选用户协议!",
					Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	// 检查手机号信息
	private boolean checkPhone() {
		// Only the length is checked, so any 11 trimmed characters pass, including non-digits.
		if (edit_user_phone.getText().toString().trim().length() != 11) {
			Toast.makeText(UserBidingActivity.this, "请填写正确的11位手机号码!",
					Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	// 发送验证码
	private void sendCode() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample.example/system/index.php/Authentication/NewRegister/activateSend/alt/json",
				new Response.Listener<String>() {
					// 请求返回
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						Toast.makeText(UserBidingActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (result.getInt("status") == 200
								&& result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							// A value of "Y" opens the already-registered dialog instead of
							// starting a countdown, and key_token keeps its previous value.
							if (show_data.getString("is_repeat").equals("Y")) {
								initBidingDialog();
							} else {
								key_token = show_data.getString("key_token");
								// The timer runs for 60000 ms with 1000 ms ticks, and removing the
								// listener blocks another request until onFinish puts it back.
								mc = new MyCount(60000, 1000);
								mc.start();
								tv_user_sendcode.setOnClickListener(null);
							}
						}
					}
				}, new Response.ErrorListener() {
					// 网络异常
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserBidingActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", edit_user_phone.getText().toString()
						.trim());
				map.put("version",
						CommonStep.getVersionName(getApplicationContext()));
				try {
					// The key is the trimmed phone followed by the stored _MESSAGE_KEY preference,
					// hashed by MD5 below and cut to 16 hex characters.
					map.put("verification_key",
							MD5(edit_user_phone.getText().toString()
									.trim()
									+ preferences
											.getString("_MESSAGE_KEY",
													"MESSAGE_KEY_PLACEHOLDER")));
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with result 1 counts as success, and both child screens started here
		// use request code 0.
		if (requestCode == 0 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	// 验证码计时器
	private class MyCount extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            倒计时的时长
		 * @param countDownInterval
		 *            时间间隔
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder; for example, 59400 ms left shows "59S".
			tv_user_sendcode.setText(millisUntilFinished / 1000 + "S");
		}

		@Override
		public void onFinish() {
			tv_user_sendcode.setText("获取验证码");
			// Restoring the activity as listener re-enables the send-code button once the
			// countdown ends.
			tv_user_sendcode.setOnClickListener(UserBidingActivity.this);
		}
	}

	// 取MD5十六进制串的前16位
	private String MD5(String md5) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		try {
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			// The text is encoded as UTF-8 so the same string always gives the same digest bytes.
			md.update(md5.getBytes("UTF-8"));
			byte[] encryption = md.digest();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < encryption.length; i++) {
				// Masking with 0xff turns a negative byte into 0 to 255, and a single hex digit is
				// padded; for example, byte 0x0A gives "a", which becomes "0a", so the 16 bytes
				// always give 32 characters.
				if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
					strBuf.append("0").append(
							Integer.toHexString(0xff & encryption[i]));
				} else {
					strBuf.append(Integer.toHexString(0xff & encryption[i]));
				}
			}
			// The first 16 characters cover the first 8 digest bytes.
			return strBuf.toString().substring(0, 16);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		// This is reached only when the digest or encoding step throws, and callers then get an
		// empty string.
		return "";
	}

}
