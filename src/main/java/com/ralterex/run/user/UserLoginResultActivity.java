/*
 * Login screen that uses the same layout, checks and login request as UserLoginActivity, but ends
 * by opening DabuMainActivity instead of returning a result. When it is started with
 * isClearSignPwd true, a login that passes validation first blanks the stored gesture password and
 * turns off its set flag. A successful response writes the same preference keys from show_data.
 * Both the password route and the code-login route through UserPhoneActivity end at the main
 * screen. No step-stop broadcast is sent before the request.
 */
package com.ralterex.run.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.NoTokenBaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

public class UserLoginResultActivity extends NoTokenBaseActivity implements
		View.OnClickListener {

	// Volley请求队列
	private RequestQueue mQueue;
	// SharedPreferences
	private SharedPreferences preferences;

	/**
	 * Read once from the isClearSignPwd extra in findView, and false when the extra is absent;
	 * onClick uses it to decide whether to clear the gesture password.
	 */
	private boolean isClearSignPwd;
	
	private ImageView img_back; // 返回键
	private TextView tv_title; // 标题
	private CircleImageView img_user_head; // 头像
	private EditText edit_user_phone; // 手机号输入
	private EditText edit_user_pwd; // 密码输入
	private TextView tv_user_login; // 登录按钮
	private TextView tv_user_checkcode; // 验证码登录
	private TextView tv_user_regist; // 新用户注册

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);

		findView();
	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		isClearSignPwd = getIntent().getBooleanExtra("isClearSignPwd", false);
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("登录");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		// The phone and avatar are filled in the same order as in UserLoginActivity, from the
		// "Phone" extra or the stored phone, and from the stored head URL.
		img_user_head = (CircleImageView) findViewById(R.id.img_user_head);
		edit_user_phone = (EditText) findViewById(R.id.edit_user_phone);
		// 优先使用传入的手机号，否则使用上次登录的手机号
		if (getIntent().getStringExtra("Phone") != null) {
			edit_user_phone.setText(getIntent().getStringExtra("Phone"));
		} else {
			edit_user_phone.setText(preferences.getString("_USER_PHONE", ""));
		}
		edit_user_pwd = (EditText) findViewById(R.id.edit_user_pwd);
		// 初始化头像
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_user_head.setDefaultImageResId(R.drawable.icon_person_head);
			img_user_head.setErrorImageResId(R.drawable.icon_person_head);
			ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
			img_user_head.setImageUrl(
					preferences.getString("_USER_HEAD", ""), imageLoader);
		} else {
			img_user_head.setImageResource(R.drawable.icon_person_head);
		}

		tv_user_login = (TextView) findViewById(R.id.tv_user_login);
		tv_user_login.setOnClickListener(this);
		tv_user_checkcode = (TextView) findViewById(R.id.tv_user_checkcode_login);
		tv_user_checkcode.setOnClickListener(this);
		
		tv_user_regist = (TextView) findViewById(R.id.tv_user_regist);
		tv_user_regist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.img_back:
			onBackPressed();
			break;
		// 登录按钮、接口验证
		case R.id.tv_user_login:
			// The gesture password is cleared only after checkLogin passes, so invalid input
			// leaves it alone. It is cleared before the request is sent, so it stays cleared even
			// if the server rejects the login or the network fails.
			if (isClearSignPwd){
				if (checkLogin()){
					//清空手势密码
					preferences.edit().putString("USER_SIGN_PWD", "").commit();
					preferences.edit().putBoolean("SET_SIGN", false).commit();
					Login();
				}
			}else{
				if (checkLogin()){
					Login();
				}
			}
			break;
		// 验证码登录
		case R.id.tv_user_checkcode_login:
			startActivityForResult(new Intent(getApplicationContext(),
					UserPhoneActivity.class), 0);
			break;
		// 新用户注册
		case R.id.tv_user_regist:
			startActivity(new Intent(getApplicationContext(),
					UserRegistActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * 登录
	 */
	private void Login() {
		// startSubmit's loading state is ended by stopLoadAndHide in both the response and the
		// error listener.
		startSubmit();

		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				"https://api.app.example/system/index.php/Authentication/NewRegister/userLogin/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						// The server message is shown for every status; a failed login keeps this
						// screen open with the inputs as typed.
						PathMap result = new PathMap(response);
						Toast.makeText(UserLoginResultActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						// Both status 200 and a non-null show_data are needed before any
						// preference is written or the screen is left.
						if (result.getInt("status") == 200
								&& result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							// Each key is committed on its own and synchronously, so the token and
							// user id are stored before the main screen is started.
							preferences.edit()
									.putString("_ACTIVATE_STATUS",
											show_data
													.getString("activate_status"))
									.commit();
							preferences.edit()
									.putString("_IS_GIFT_MONEY",
											show_data.getString("is_gift_money"))
									.commit();
							// 用户登录成功
							preferences.edit()
									.putString("_USER_ID",
											show_data.getString("user_id"))
									.commit();
							preferences.edit()
									.putString("_USER_TOKEN",
											show_data.getString("token"))
									.commit();
							preferences.edit()
									.putString("_FULL_NAME",
											show_data.getString("fullname"))
									.commit();
							preferences.edit()
									.putString("_USER_PHONE",
											show_data.getString("mobile"))
									.commit();
							preferences.edit()
									.putString("_USER_HEAD",
											show_data.getString("head_portrait"))
									.commit();
							
							// finish() does not stop this method, so the main screen is still
							// started while this activity closes. CLEAR_TOP closes a main screen
							// already running below this one, so only the new one stays.
							finish();
							//跳到主界面
							startActivityForResult(new Intent(getApplicationContext(),
									DabuMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						stopLoadAndHide();
						// Network errors only show a toast; the inputs stay, and a gesture
						// password that was cleared stays cleared.
						Toast.makeText(UserLoginResultActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				map.put("usertype", "android");
				map.put("push_token", preferences.getString("_PUSH_ID", ""));
				map.put("mobile", edit_user_phone.getText().toString());
				map.put("password", edit_user_pwd.getText().toString());
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 检测登录是否正确
	 * 
	 * @return 是否正确
	 */
	private boolean checkLogin() {
		boolean flag = false;
		// Same check as UserLoginActivity: a trimmed phone length of exactly 11 and a non-blank
		// trimmed password.
		if (edit_user_phone.getText().toString().trim().length() != 11) {
			Toast.makeText(this, "请填写正确的11位手机号码!", Toast.LENGTH_SHORT).show();
		} else if (edit_user_pwd.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 from the code-login chain counts as a successful login, and leaves the screen
		// the same way as a password login.
		if (requestCode == 0 && resultCode == 1) {
			finish();
			//跳到主界面
			startActivityForResult(new Intent(getApplicationContext(),
					DabuMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
		}
	}
}
