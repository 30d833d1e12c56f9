/*
 * Offers a single tap that sends a registration request and routes the user by the status in the
 * JSON reply. The request's parameters come from getParams when Volley sends it, mixing stored
 * preferences with a device id from getAndroidId and a 16-character hash from MD5. A 200 reply
 * carrying show_data stores account and gift details in shared preferences and opens the main
 * activity. A 250 reply opens the login result screen, and other replies only show the server's
 * message.
 */
package com.ralterex.run;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.user.UserLoginResultActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonStep;
import com.ralterex.run.util.PathMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RunTestOkActivity extends NoTokenBaseActivity implements View.OnClickListener {
	/**
	 * Shared app preferences, read when the request is built and updated from a successful reply.
	 */
	private SharedPreferences preferences;
	private RequestQueue mQueue;
	private TextView tv_test_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_ok);
		findView();
	}

	private void findView() {
		// These fields must be ready before the first tap, because initUser and its listeners use
		// them.
		preferences = Common.getSharedPreferences(this.getApplicationContext());
		mQueue = VolleyOnly.getInstance(this.getApplicationContext()).getRequestQueue();
		tv_test_ok = (TextView) findViewById(R.id.tv_test_ok);
		tv_test_ok.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_test_ok:
			// Each tap queues a new request.
			initUser();
			break;

		default:
			break;
		}

	}

	private void initUser() {
		// Matched by stopLoadAndHide at the start of both response listeners.
		startSubmit();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.sample-service.example/system/index.php/Authentication/NewRegister/BeginInto/alt/json",

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stopLoadAndHide();

						PathMap result = new PathMap(response);
						// Status 200 without show_data saves nothing and navigates nowhere.
						if (result.getInt("status") == 200) {

							if (result.get("show_data") != null) {
								PathMap show_data = result.getPathMap("show_data");

								// Every key is stored with its own editor and a synchronous
								// commit().
								preferences.edit()
										.putString("_ACTIVATE_STATUS", show_data.getString("activate_status"))
										.commit();
								preferences.edit()
										.putString("_IS_GIFT_MONEY", show_data.getString("is_gift_money"))
										.commit();

								// Only "Y" stores the gift fields. Anything else removes them, so
								// values from an earlier reply do not linger.
								if (show_data.getString("is_gift_money").equals("Y")) {
									PathMap gift_money_info = show_data.getPathMap("gift_money_info");
									preferences.edit()
											.putString("_GIFT_STATUS", gift_money_info.getString("gift_status"))
											.commit();
									preferences.edit()
											.putString("_GIFT_MONEY", gift_money_info.getString("gift_money"))
											.commit();
									preferences.edit()
											.putString("_GIFT_END_TIME",
													gift_money_info.getString("gift_end_time"))
											.commit();
									preferences.edit()
											.putString("_GIFT_DAYS_NUM",
													gift_money_info.getString("gift_days_num"))
											.commit();
									preferences.edit()
											.putString("_GIFT_SHOW_TEXT",
													gift_money_info.getString("gift_show_text"))
											.commit();
								} else {
									preferences.edit().remove("_GIFT_STATUS").commit();
									preferences.edit().remove("_GIFT_MONEY").commit();
									preferences.edit().remove("_GIFT_END_TIME").commit();
									preferences.edit().remove("_GIFT_DAYS_NUM").commit();
									preferences.edit().remove("_GIFT_SHOW_TEXT").commit();
								}

								preferences.edit().putString("_USER_ID", show_data.getString("user_id")).commit();
								// getParams reads this token back when the next request is built.
								preferences.edit().putString("_USER_TOKEN", show_data.getString("token")).commit();
								preferences.edit().putString("_FULL_NAME", show_data.getString("fullname"))
										.commit();
								preferences.edit()
										.putString("_USER_HEAD", show_data.getString("head_portrait"))
										.commit();

								Intent intent = new Intent(RunTestOkActivity.this, DabuMainActivity.class);
								RunTestOkActivity.this.startActivity(intent);
								// Finishing here keeps this screen out of the back stack behind
								// the main activity.
								finish();

							}

						} else {
							// Status 250 closes this screen, opens the login result screen, and
							// still toasts the server message.
							if (result.getInt("status") == 250) {
								finish();
								Intent intent = new Intent(RunTestOkActivity.this.getApplicationContext(),
										UserLoginResultActivity.class);
								RunTestOkActivity.this.startActivity(intent);
								Toast.makeText(RunTestOkActivity.this, result.getString("message"), Toast.LENGTH_SHORT)
										.show();
							} else {

								Toast.makeText(RunTestOkActivity.this, result.getString("message"), Toast.LENGTH_SHORT)
										.show();
							}

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						// Any Volley error shows only a fixed network message and leaves the
						// preferences untouched.
						Toast.makeText(RunTestOkActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("push_token", preferences.getString("_PUSH_ID", ""));
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("usertype", "android");
				map.put("device_number", getAndroidId());
				map.put("version", CommonStep.getVersionName(getApplicationContext()));
				try {
					// The key is the MD5 of the device id plus the stored message key, cut to 16
					// hex characters. The default string applies when no key is stored.
					map.put("verification_key",
							MD5(getAndroidId() + preferences.getString("_MESSAGE_KEY", "MESSAGE_KEY_PLACEHOLDER")));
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

	// Device id built from the IMEI, the SIM serial and ANDROID_ID
	private String getAndroidId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Prefixing "" makes a null value become "null", so hashCode is always safe to call.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The ANDROID_ID hash fills the high 64 bits. The device id hash, shifted left 32, is ORed
		// with the SIM serial hash for the low 64 bits. The result is stable for unchanged inputs.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();

		return uniqueId;

	}

	private String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException

	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Encoding as UTF-8 keeps the digest independent of the default charset.
			md.update(s.getBytes("UTF-8"));
			byte[] encryption = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < encryption.length; i++) {
				// The 0xff mask gives 0..255, and single-digit values are zero-padded: 0x05
				// becomes "05", and 0xC3 becomes "c3".
				if (Integer.toHexString(0xff & encryption[i]).length() == 1)
					sb.append("0").append(Integer.toHexString(0xff & encryption[i]));
				else
					sb.append(Integer.toHexString(0xff & encryption[i]));
			}
			s = sb.toString();
			// 16 digest bytes give 32 hex characters; only the first 16 are returned.
			s = s.substring(0, 16);
			return s;
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		// This is returned only when a digest or encoding exception was caught.
		return "";

	}

}
