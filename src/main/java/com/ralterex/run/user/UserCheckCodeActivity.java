/*
 * Requests a verification code for the phone number passed in as "Phone" and collects the code the
 * user types. The first request is sent as soon as the screen opens. A 200 reply stores key_token
 * and starts a 60-second countdown during which the resend label ignores taps, while a failed
 * reply or network error makes it clickable again at once. Next checks that both the token and the
 * typed code are present, then forwards Code, Key_Token and Mobile to UserPwdActivity. A result of
 * 1 from that screen is passed back up by finishing with 1.
 */
package com.ralterex.run.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.NoTokenBaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

public class UserCheckCodeActivity extends NoTokenBaseActivity implements
		View.OnClickListener {
	private RequestQueue mQueue;
	/**
	 * Countdown for the resend label; a new one is created on each successful send.
	 */
	private MyCount mc;
	private TextView tv_title, tv_checkcode_phone, tv_user_next,
			tv_checkcode_send;
	private ImageView img_back;
	private EditText edit_checkcode;
	/**
	 * Empty until a successful send; checkCode uses the empty value to demand a resend.
	 */
	private String key_token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_checkcode);
		findView();
		// findView never attaches a listener to the resend label, so it stays untappable until
		// this first request fails or its countdown ends.
		getCheckCode();
	}

	private void getCheckCode() {
		startLoading();
		// Switches the label to its pending colour; the error branches and onFinish restore the
		// clickable colour.
		tv_checkcode_send.setTextColor(Color.parseColor("#79838F"));
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.stepapp.example/"
						+ "system/index.php/Authentication/NewRegister/findPwdSend/alt/json",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						Toast.makeText(UserCheckCodeActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
								PathMap show_data = result
										.getPathMap("show_data");
								key_token = show_data.getString("key_token");
								// 60000 ms ticking every 1000 ms; each tick shows whole seconds
								// left, e.g. 45300 ms displays 45.
								mc = new MyCount(60000, 1000);
								mc.start();
								// The listener is removed so no second request starts while the
								// countdown runs.
								tv_checkcode_send.setOnClickListener(null);
							}
						} else {
							tv_checkcode_send
									.setOnClickListener(UserCheckCodeActivity.this);
							tv_checkcode_send.setTextColor(Color
									.parseColor("#FF6633"));

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						tv_checkcode_send.setTextColor(Color
								.parseColor("#FF6633"));
						stopLoadAndHide();
						Toast.makeText(UserCheckCodeActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
						tv_checkcode_send
								.setOnClickListener(UserCheckCodeActivity.this);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", tv_checkcode_phone.getText().toString().trim());
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("输入验证码");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_checkcode_phone = (TextView) findViewById(R.id.tv_checkcode_phone);
		tv_checkcode_phone.setText(getIntent().getStringExtra("Phone"));
		edit_checkcode = (EditText) findViewById(R.id.edit_checkcode);
		tv_user_next = (TextView) findViewById(R.id.tv_user_next);
		tv_user_next.setOnClickListener(this);
		tv_checkcode_send = (TextView) findViewById(R.id.tv_checkcode_send);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_user_next:
			if (checkCode()) {
				Bundle bundle = new Bundle();
				bundle.putString("Code", edit_checkcode.getText().toString());
				bundle.putString("Key_Token", key_token);
				bundle.putString("Mobile", tv_checkcode_phone.getText()
						.toString());
				startActivityForResult(new Intent(getApplicationContext(),
						UserPwdActivity.class).putExtras(bundle), 0);
			}
			break;
		case R.id.tv_checkcode_send:
			getCheckCode();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when a send has succeeded and the code field is non-empty, with the token
	 * checked first so a missing send is reported before an empty field.
	 */
	private boolean checkCode() {
		boolean flag = false;
		if (key_token.equals("")) {
			Toast.makeText(this, "请重新发送验证码", Toast.LENGTH_SHORT).show();
		} else if (edit_checkcode.getText().toString().equals("")) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 from the password screen finishes this screen with the same result so the
		// caller sees it.
		if (requestCode == 0 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	/**
	 * Drives the resend label: counts down on each tick and re-enables resending when time runs
	 * out.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			tv_checkcode_send.setText("重新获取验证码   " + "("
					+ millisUntilFinished / 1000 + "秒)");
		}

		/**
		 * Restores the clickable colour and text and re-attaches the listener so another code can
		 * be requested.
		 */
		public void onFinish() {
			tv_checkcode_send.setTextColor(Color.parseColor("#FF6633"));
			tv_checkcode_send.setText("重新发送验证码");
			tv_checkcode_send.setOnClickListener(UserCheckCodeActivity.this);
		}
	}
}
