/*
 * Runs a sign-in screen where a user logs in with a phone number and a server-issued verification
 * code, or with a QQ, WeChat or Weibo account authorized through ShareSDK. Tapping send posts the
 * phone number and keeps the returned code and key_token in fields. It also locks the send label
 * for a 60-second countdown. The login button then posts the phone, the typed code, the invitation
 * number, the one-shot network location text and that token. Third-party login passes from the
 * ShareSDK listener through a Handler message to LoginThird. Both paths clear the first-use flag
 * on success. When the reply carries show_data, they also save the profile to shared preferences,
 * close this screen and open MainActivity.
 */
package com.ralterex.run.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.main.MainActivity;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.receiver.SMSBroadCastReceiver;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.UtilWebActivity;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		AMapLocationListener {
	private EditText edit_login_phone, edit_login_checkcode,
			edit_login_invitation;
	private TextView tv_login_sendcode, tv_register_agree, tv_login_toast;
	private ImageView img_login_qq, img_login_wechat, img_login_sina;
	private CheckBox cbox_register;
	private LinearLayout lin_login_invitation;
	private Button btn_login;
	/**
	 * Used for both the send-code request and the token request in checkCode.
	 */
	private HttpKit httpKit_check = HttpKit.create();
	private MyCount mc;
	/**
	 * code stays empty until a send-code reply carries show_data, and checkLogin refuses to log in
	 * while it is empty. key_token comes from the same reply and goes back to the server on login.
	 */
	private String code = "", key_token = "";
	private SharedPreferences preferences;
	/**
	 * Shared by the phone login and the third-party login requests.
	 */
	private HttpKit httpKit_login = HttpKit.create();
	private HttpKit httpKit_toast = HttpKit.create();
	private String code_token = "";
	private SMSBroadCastReceiver smsBroadCastReceiver;
	private SMSReceiver smsReceiver;
	public static final String SMS_ACTION = "org.corn.run.action.SMS_ACTION";
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private AMapLocationClient mLocationClient;
	/**
	 * Holds province, city and district joined together, or empty if no location has arrived yet.
	 * Login sends it as it is at the moment of the tap.
	 */
	private String re_addss = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findView();
		Toast();
	}

	private void findView() {
		// ShareSDK is initialized here so that the later getPlatform calls in onClick find it
		// ready.
		ShareSDK.initSDK(getApplicationContext());
		preferences = Common.getSharedPreferences(getApplicationContext());
		edit_login_phone = (EditText) findViewById(R.id.edit_login_phone);
		edit_login_checkcode = (EditText) findViewById(R.id.edit_login_checkcode);
		tv_login_sendcode = (TextView) findViewById(R.id.tv_login_sendcode);
		tv_login_sendcode.setOnClickListener(this);

		lin_login_invitation = (LinearLayout) findViewById(R.id.lin_login_invitation);
		edit_login_invitation = (EditText) findViewById(R.id.edit_login_invitation);
		cbox_register = (CheckBox) findViewById(R.id.cbox_register);
		tv_register_agree = (TextView) findViewById(R.id.tv_register_agree);
		tv_register_agree.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		tv_login_toast = (TextView) findViewById(R.id.tv_login_toast);

		img_login_qq = (ImageView) findViewById(R.id.img_login_qq);
		img_login_qq.setOnClickListener(this);
		img_login_wechat = (ImageView) findViewById(R.id.img_login_wechat);
		img_login_wechat.setOnClickListener(this);
		img_login_sina = (ImageView) findViewById(R.id.img_login_sina);
		img_login_sina.setOnClickListener(this);

		smsBroadCastReceiver = new SMSBroadCastReceiver();
		IntentFilter intentFilter1 = new IntentFilter(ACTION);
		// With the highest priority, this receiver is ranked first among receivers of the ordered
		// SMS-received broadcast.
		intentFilter1.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsBroadCastReceiver, intentFilter1);

		smsReceiver = new SMSReceiver();
		IntentFilter intentFilter2 = new IntentFilter(SMS_ACTION);
		// Both receivers are registered here and unregistered in onDestroy, so the two methods
		// must stay paired.
		registerReceiver(smsReceiver, intentFilter2);

		// The flag defaults to true and is set false after any successful login, so the
		// invitation-number row is shown only until the first login succeeds on this install.
		if (preferences.getBoolean("_USER_FIRST", true)) {
			lin_login_invitation.setVisibility(View.VISIBLE);
		} else {
			lin_login_invitation.setVisibility(View.GONE);
		}
		// 网络定位（不用GPS），只定位一次
		mLocationClient = new AMapLocationClient(getApplicationContext());
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
		mLocationOption.setOnceLocation(true);
		mLocationClient.setLocationOption(mLocationOption);
		// The single location fix arrives in onLocationChanged, which fills re_addss for Login.
		mLocationClient.setLocationListener(this);
		mLocationClient.startLocation();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login_sendcode:
			// The code is requested only after the number passes the 11-character length check.
			if (checkPhone()) {
				sendCode();
			}
			break;
		case R.id.tv_register_agree:
			// Opens the agreement page with identity 4 and request code 0; no result handler for
			// it appears in this class.
			startActivityForResult(
					new Intent(this, UtilWebActivity.class).putExtra(
							"identity", 4), 0);
			break;
		case R.id.btn_login:
			if (checkLogin()) {
				Login();
			}
			break;
		case R.id.img_login_qq:
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			authorize(qq);
			break;
		case R.id.img_login_wechat:
			Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
			authorize(weixin);
			break;
		case R.id.img_login_sina:
			Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
			authorize(sina);
			break;
		}
	}

	/**
	 * 注册登录
	 */
	private void Login() {
		// The invitation number is sent even when its row is hidden, so it is then whatever the
		// field holds, usually empty.
		PathMap map = new PathMap();
		map.put("username", edit_login_phone.getText().toString());
		map.put("checkcode", edit_login_checkcode.getText().toString());
		map.put("promotion_num", edit_login_invitation.getText().toString());
		map.put("re_addss", re_addss);
		map.put("token", key_token);
		httpKit_login.post(this, "/Authentication/Register/launch/alt/json", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						// The flag is cleared on any success, even when show_data is missing and
						// the screen stays open.
						preferences.edit().putBoolean("_USER_FIRST", false)
								.commit();
						Toast.makeText(LoginActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						// Without show_data, only the message toast is shown and the user remains
						// on this screen.
						if (result.get("show_data") != null) {
							PathMap user_data = result.getPathMap("show_data");
							preferences.edit()
									.putString("_GIFT_STATUS",
											user_data.getString("gift_status"))
									.commit();
							preferences
									.edit()
									.putString("_GIFT_MONEY",
											user_data.getString("gift_money"))
									.commit();
							preferences
									.edit()
									.putString(
											"_GIFT_DETAIL",
											user_data
													.getString("gift_show_text"))
									.commit();
							preferences
									.edit()
									.putString("_USER_TOKEN",
											user_data.getString("token"))
									.commit();
							preferences
									.edit()
									.putString("_USER_NAME",
											user_data.getString("user_name"))
									.commit();
							preferences
									.edit()
									.putString("_FULL_NAME",
											user_data.getString("fullname"))
									.commit();
							preferences
									.edit()
									.putString("_USER_PHONE",
											user_data.getString("mobile"))
									.commit();
							preferences
									.edit()
									.putString("_USER_HEAD",
											user_data.getString("head_portrait"))
									.commit();
							// Finishing first keeps this screen off the back stack, so Back from
							// MainActivity does not return here.
							finish();
							startActivity(new Intent(LoginActivity.this,
									MainActivity.class));
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(LoginActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	/**
	 * 显示提示Toast
	 */
	private void Toast() {
		// Fetches the optional gift banner text once at startup.
		httpKit_toast.get("/Authentication/Register/getGiftMoneyShow/alt/json", null,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						if (result.get("show_data") != null) {
							PathMap user_data = result.getPathMap("show_data");
							// Only the exact value "Y" shows the banner; any other value clears
							// and hides it. If show_data is absent, the banner keeps its layout
							// state.
							if (user_data.getString("is_show").equals("Y")) {
								tv_login_toast.setText(user_data
										.getString("show_text"));
								tv_login_toast.setVisibility(View.VISIBLE);
							} else {
								tv_login_toast.setText("");
								tv_login_toast.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(LoginActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	private boolean checkLogin() {
		boolean is_true = false;
		// The checks run in order and stop at the first failure, showing one toast. The order is
		// phone length 11 after trimming, then a code received from the server, then a non-empty
		// typed code, then the agreement box ticked.
		if (edit_login_phone.getText().toString().trim().length() != 11) {
			Toast.makeText(LoginActivity.this, "请填写正确的11位手机号码!",
					Toast.LENGTH_SHORT).show();
		} else {
			// This tests the server-returned code, not the typed one, so login is blocked until a
			// send-code request has succeeded.
			if (code.equals("")) {
				Toast.makeText(LoginActivity.this, "请获取验证码!",
						Toast.LENGTH_SHORT).show();
			} else {
				if (edit_login_checkcode.getText().toString().trim().length() == 0) {
					Toast.makeText(LoginActivity.this, "请输入验证码!",
							Toast.LENGTH_SHORT).show();
				} else {
					if (!cbox_register.isChecked()) {
						Toast.makeText(LoginActivity.this, "请勾选用户协议!",
								Toast.LENGTH_SHORT).show();
					} else {
						is_true = true;
					}
				}
			}
		}
		return is_true;
	}

	private boolean checkPhone() {
		boolean is_true = false;
		if (edit_login_phone.getText().toString().trim().length() != 11) {
			Toast.makeText(LoginActivity.this, "请填写正确的11位手机号码!",
					Toast.LENGTH_SHORT).show();
		} else {
			is_true = true;
		}
		return is_true;
	}

	private void sendCode() {
		PathMap map = new PathMap();
		map.put("actype", "mms");
		map.put("receive", edit_login_phone.getText().toString());
		httpKit_check.post(this, "/Authentication/Register/send/alt/json", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Toast.makeText(LoginActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (result.get("show_data") != null) {
							PathMap check_map = result.getPathMap("show_data");
							// The code is kept in the field for SMSReceiver and checkLogin, and in
							// preferences under _SMS_CODE until onDestroy removes it.
							code = check_map.getString("code");
							preferences.edit()
									.putString("_SMS_CODE", code).commit();
							key_token = check_map.getString("key_token");
							// 60000 ms in 1000 ms steps gives a countdown of about one minute on
							// the send label.
							mc = new MyCount(60000, 1000);
							mc.start();
							// Removing the listener stops repeat requests until MyCount.onFinish
							// restores it.
							tv_login_sendcode.setOnClickListener(null);
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(LoginActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void checkCode() {
		httpKit_check.post("/Authentication/Register/getTokenMa/alt/json", null,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Log.v("success", result.toString());
						if (result.get("show_data") != null) {
							PathMap check_map = result.getPathMap("show_data");
							// Stores sendtoken in code_token and then runs sendCode. sendCode does
							// not read code_token.
							code_token = check_map.getString("sendtoken");
							sendCode();
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(LoginActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds by integer division, so 42500 ms left shows "42S".
			tv_login_sendcode.setText(millisUntilFinished / 1000 + "S");
		}

		@Override
		public void onFinish() {
			tv_login_sendcode.setText("获取验证码");
			tv_login_sendcode.setOnClickListener(LoginActivity.this);
		}

	}

	public class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fills the code field with the value saved from the last send-code reply. If no
			// request has succeeded, it sets the empty string.
			edit_login_checkcode.setText(code);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsBroadCastReceiver);
		unregisterReceiver(smsReceiver);
		// Removing _SMS_CODE keeps a stored code from lasting past this screen.
		preferences.edit().remove("_SMS_CODE").commit();
		mLocationClient.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null
				&& amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
			// The three parts are joined with no separator. On a failed fix re_addss keeps its
			// previous value.
			re_addss = amapLocation.getProvince() + amapLocation.getCity()
					+ amapLocation.getDistrict();
		}
	}

	private PlatformActionListener actionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Log.v("onError", "onError");
			// A failure is reported only for the user-info action. onCancel below posts a cancel
			// for any action.
			if (action == Platform.ACTION_USER_INFOR) {
				handler.sendEmptyMessage(LOGIN_FAIL);
			}
			t.printStackTrace();
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			Log.v("onComplete", "onComplete");
			if (action == Platform.ACTION_USER_INFOR) {
				// Results are posted to the Handler so that LoginThird and the toasts run on the
				// thread that created the Handler. That is the main thread, because the field is
				// set while the activity is constructed.
				msg = handler.obtainMessage(LOGIN_SUCCESS, platform);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Log.v("onCancel", "onCancel");
			handler.sendEmptyMessage(LOGIN_CANCEL);
		}
	};

	private void authorize(Platform plat) {
		// Dropping the cached account makes each tap request authorization and user info again.
		plat.removeAccount(true);
		plat.SSOSetting(false);
		plat.setPlatformActionListener(actionListener);
		// Requesting the current user's info leads to the listener callbacks with
		// ACTION_USER_INFOR.
		plat.showUser(null);
	}

	/**
	 * Written by onComplete and then sent at once, so a later result simply replaces it.
	 */
	private Message msg;
	private final int LOGIN_SUCCESS = 1;
	private final int LOGIN_FAIL = 2;
	private final int LOGIN_CANCEL = 3;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_SUCCESS:
				// On success, msg.obj holds the Platform that onComplete passed, and its stored
				// user id, name and icon are read from it.
				LoginThird((Platform) msg.obj);
				break;
			case LOGIN_FAIL:
				Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case LOGIN_CANCEL:
				Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	private void LoginThird(Platform platform) {
		PathMap map = new PathMap();
		map.put("username", platform.getDb().getUserId());
		map.put("fullname", platform.getDb().getUserName());
		map.put("head_portrait", platform.getDb().getUserIcon());
		// Sort id 1 is sent as weibo, 3 as weixin and 5 as qq. Any other id adds no login_type to
		// the request.
		switch (platform.getSortId()) {
		case 1:
			map.put("login_type", "weibo");
			break;
		case 3:
			map.put("login_type", "weixin");
			break;
		case 5:
			map.put("login_type", "qq");
			break;
		}
		httpKit_login.post(this, "/Authentication/Register/sflaunch/alt/json", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						// The same rule as Login applies: the first-use flag is cleared on any
						// success. Unlike Login, this path stores no gift fields.
						preferences.edit().putBoolean("_USER_FIRST", false)
								.commit();
						Toast.makeText(LoginActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (result.get("show_data") != null) {
							PathMap user_data = result.getPathMap("show_data");
							preferences
									.edit()
									.putString("_USER_TOKEN",
											user_data.getString("token"))
									.commit();
							preferences
									.edit()
									.putString("_USER_NAME",
											user_data.getString("user_name"))
									.commit();
							preferences
									.edit()
									.putString("_FULL_NAME",
											user_data.getString("fullname"))
									.commit();
							preferences
									.edit()
									.putString("_USER_PHONE",
											user_data.getString("mobile"))
									.commit();
							preferences
									.edit()
									.putString("_USER_HEAD",
											user_data.getString("head_portrait"))
									.commit();
							finish();
							startActivity(new Intent(LoginActivity.this,
									MainActivity.class));
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(LoginActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

				});
	}
}
