/*
 * Registration screen: the user enters a mobile number, asks the server for a verification code,
 * then submits the number, code, password and device data to create an account. getMyCheckCode
 * posts the trimmed number with a hashed verification key. On a 200 reply not marked as a repeat,
 * it stores the returned key_token and starts a 60-second countdown that detaches the code button
 * until it ends. The register button runs checkRegistInfo, and only if that passes does userRegist
 * send the form with the stored key_token. On success userRegist saves the returned account fields
 * into shared preferences and opens the main screen.
 */
package com.ralterex.run.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonStep;
import com.ralterex.run.util.PathMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserRegistActivity extends Activity implements View.OnClickListener {

	// views
	private TextView tvTitle, tvGetCheckCode, tvPoint;
	private ImageView imgBack;
	private EditText etUserPhoneNum, etUserCheckCode, etUserPwd, etUserRePwd;
	private Button btnRegist;
	/**
	 * A new countdown is created on each accepted code request and drives the code button's label
	 * and clickability.
	 */
	private MyCount mc;
	/**
	 * Empty until a code request succeeds; userRegist sends whatever it holds at send time.
	 */
	private String key_token = "";
	// volley
	private RequestQueue mQueue;
	/**
	 * App-wide preferences: read for the push id and message key, written with the account fields
	 * after registration.
	 */
	private SharedPreferences preferences;
	/**
	 * Null until the first registration attempt; each attempt replaces it with a new dialog.
	 */
	private ProgressDialog dialog;
	private ConnectivityManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_regist);
		// setupViews must run first, because setListeners attaches to the views it looks up.
		setupViews();
		setListeners();
	}

	private void setListeners() {
		tvGetCheckCode.setOnClickListener(this);
		btnRegist.setOnClickListener(this);
	}

	/**
	 * Also gets the shared Volley queue and preferences, and attaches the back image's listener
	 * here rather than in setListeners.
	 */
	private void setupViews() {
		mQueue = VolleyOnly.getInstance(this.getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(this.getApplicationContext());
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("注册");
		tvTitle.setVisibility(View.VISIBLE);
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(this);
		etUserPhoneNum = (EditText) findViewById(R.id.et_user_phone_number);
		etUserCheckCode = (EditText) findViewById(R.id.et_user_checkcode);
		tvGetCheckCode = (TextView) findViewById(R.id.tv_get_checkcode);
		etUserPwd = (EditText) findViewById(R.id.et_user_pwd);
		etUserRePwd = (EditText) findViewById(R.id.et_user_repwd);
		btnRegist = (Button) findViewById(R.id.btn_regist);
		tvPoint = (TextView) findViewById(R.id.tv_point);
	}

	/**
	 * Hashes the UTF-8 bytes of text, writes each digest byte as two lowercase hex digits (32
	 * characters in all), and returns only the first 16. If the algorithm or encoding is
	 * unavailable, the catch returns the empty string.
	 */
	private String MD5(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		String result = "";
		try {
			// 创建一个提供信息摘要算法的对象，初始化为md5算法对象
			MessageDigest md5 = null;
			md5 = MessageDigest.getInstance("MD5");
			// 计算后获得字节数组
			md5.update(text.getBytes("UTF-8"));
			byte[] encryption = md5.digest();
			// 把数组每一字节换成16进制连成md5字符串
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < encryption.length; i++) {
				// toHexString drops leading zeros, so a byte such as 0x0a comes back as "a" and is
				// padded to "0a" to keep every byte two characters wide.
				if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
					strBuf.append("0").append(
							Integer.toHexString(0xff & encryption[i]));
				} else {
					strBuf.append(Integer.toHexString(0xff & encryption[i]));
				}
			}
			// Sixteen hex characters are the first 8 of the 16 digest bytes.
			return strBuf.toString().substring(0, 16);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.onBackPressed();
			break;
		case R.id.tv_get_checkcode:
			getMyCheckCode();
			break;
		case R.id.btn_regist:
			// The form is sent only after phone, password and repeat-password all pass.
			boolean isOk = checkRegistInfo();
			if (isOk) {
				userRegist();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the progress dialog and posts the form; both listeners dismiss it first. A 200 reply
	 * without show_data leaves the screen unchanged and shows no message. Any other status shows
	 * the server's message.
	 */
	private void userRegist() {
		starDialogInfo();
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				"https://api.service.example/system/index.php/"
						+ "Authentication/NewRegister/RegisterPost/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissDialog();
						PathMap result = new PathMap(response);
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
								PathMap show_data = result
										.getPathMap("show_data");
								// Each of the seven fields is written with its own edit and
								// commit, so they are saved one after another before the main
								// screen starts.
								preferences
										.edit()
										.putString(
												"_ACTIVATE_STATUS",
												show_data
														.getString("activate_status"))
										.commit();
								preferences
										.edit()
										.putString(
												"_IS_GIFT_MONEY",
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
								startActivity(new Intent(
										UserRegistActivity.this,
										DabuMainActivity.class));
								// Finishing removes the registration screen, so back from the main
								// screen does not return here.
								UserRegistActivity.this.finish();
							}
						} else {
							Toast.makeText(UserRegistActivity.this,
									result.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissDialog();
						Toast.makeText(UserRegistActivity.this, "注册失败",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			// Volley calls this when it builds the body, so field values are read at send time,
			// not when the request is created. The code is sent untrimmed; mobile and password are
			// trimmed.
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("push_token",
						preferences.getString("_PUSH_ID", ""));
				map.put("code", etUserCheckCode.getText().toString());
				map.put("key_token", key_token);
				map.put("mobile", etUserPhoneNum.getText().toString().trim());
				map.put("password", etUserPwd.getText().toString().trim());
				map.put("usertype", "android");
				map.put("device_number", getAndroidId());
				return map;
			};
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Cancelable with back but not by touching outside, shown centred at 0.8 window alpha.
	 */
	private void starDialogInfo() {
		dialog = new ProgressDialog(UserRegistActivity.this);
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.8f;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	private void dismissDialog() {
		// Guards the case where no dialog has been created yet.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Checks phone, then password, then the repeat, and stops at the first failure with its
	 * message in tvPoint. Each passed step clears tvPoint so an older message does not linger. The
	 * phone number is checked untrimmed, so surrounding spaces fail the pattern. The verification
	 * code is not checked here.
	 */
	private boolean checkRegistInfo() {
		boolean isOk = false;
		String phoneNum = etUserPhoneNum.getText().toString();
		if (!checkPhoneNum(phoneNum)) {
			showErrorInfo("请填写正确的手机号码");
		} else {
			tvPoint.setText("");
			String pwd = etUserPwd.getText().toString().trim();
			if (!checkPwd(pwd)) {
				showErrorInfo("请输入正确密码格式:6-16位字母加数字组合");
			} else {
				tvPoint.setText("");
				String rePwd = etUserRePwd.getText().toString().trim();
				if (!checkRePwd(rePwd, pwd)) {
					showErrorInfo("密码输入不一致");
				} else {
					tvPoint.setText("");
					isOk = true;
				}
			}
		}
		return isOk;
	}

	private boolean checkRePwd(String rePwd, String pwd) {
		return rePwd.equals(pwd);
	}

	private boolean checkPwd(String pwd) {
		// Accepts 6 to 16 ASCII letters or digits: "abc123" passes, "abc12" is too short and
		// "abc_123" has a disallowed character.
		String reg = "^[0-9a-zA-Z]{6,16}$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(pwd);
		return m.matches();
	}

	private boolean checkPhoneNum(String phoneNum) {
		// Eleven digits, a leading 1 and a second digit 3–9: "13812345678" passes, "12812345678"
		// fails.
		String reg = "^1[3-9]\\d{9}$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(phoneNum);
		return m.matches();
	}

	/**
	 * Builds a UUID whose high 64 bits are the Android ID's hash and whose low bits combine the
	 * device id hash, shifted into the top 32 bits, with the SIM serial hash. Prefixing "" turns a
	 * null value into the text "null", so hashCode is never called on null.
	 */
	private String getAndroidId() {
		final TelephonyManager tm = (TelephonyManager) UserRegistActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						UserRegistActivity.this.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Posts the number for a code without a progress dialog. The server message is toasted
	 * whatever the status.
	 */
	private void getMyCheckCode() {
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				"https://api.service.example/system/index.php/"
						+ "Authentication/NewRegister/RegisterSend/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						Toast.makeText(UserRegistActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
								PathMap show_data = result
										.getPathMap("show_data");
								if (!show_data.getString("is_repeat").equals(
										"Y")) {
									key_token = show_data
											.getString("key_token");
									// 60 000 ms in total with a 1000 ms tick, so the label counts
									// down about once per second.
									mc = new MyCount(60 * 1000, 1000);
									mc.start();
									// Detaching the listener blocks repeat requests until
									// MyCount.onFinish reattaches it.
									tvGetCheckCode.setOnClickListener(null);
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserRegistActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			// verification_key is the truncated MD5 of the trimmed number followed by the stored
			// _MESSAGE_KEY, or the given default when none is stored.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", etUserPhoneNum.getText().toString().trim());
				map.put("version",
						CommonStep.getVersionName(UserRegistActivity.this
								.getApplicationContext()));
				try {
					map.put(
							"verification_key",
							MD5(etUserPhoneNum.getText().toString().trim()
									+ preferences.getString("_MESSAGE_KEY",
											"MESSAGE_KEY_PLACEHOLDER")));
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return map;
			};
		};
		mQueue.add(stringRequest);
	}

	/**
	 * onTick shows whole remaining seconds, e.g. 59 500 ms gives "59S". onFinish restores the
	 * label and the click listener.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tvGetCheckCode.setText(millisUntilFinished / 1000 + "S");
		}

		@Override
		public void onFinish() {
			tvGetCheckCode.setText("获取验证码");
			tvGetCheckCode.setOnClickListener(UserRegistActivity.this);
		}
	}

	/**
	 * Only one message is shown at a time, because each call replaces tvPoint's text.
	 */
	@SuppressLint("ResourceAsColor")
	private void showErrorInfo(String message) {
		tvPoint.setText(message);
	}

}
