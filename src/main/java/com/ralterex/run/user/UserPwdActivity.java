/*
 * Completes a password reset: it takes the verification code, key token and mobile number passed
 * by the launching screen, checks that both password fields are filled and match, and posts the
 * new password. A 200 reply with show_data is saved into shared preferences, including the user
 * token, and the screen finishes with result 1 so the caller treats the user as logged in. The
 * screen extends NoTokenBaseActivity and sends no user token.
 */
package com.ralterex.run.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ralterex.run.NoTokenBaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

public class UserPwdActivity extends NoTokenBaseActivity implements OnClickListener {
	
	private ImageView img_back;
	private TextView tv_title,tv_user_ok;
	private EditText edit_user_pwd_1,edit_user_pwd_2;//设置密码
	
	private SharedPreferences preferences;
	
	private RequestQueue mQueue;
	
	/**
	 * Filled from the "Code", "Key_Token" and "Mobile" extras in findView and sent to the server
	 * unchanged.
	 */
	private String key_token="",mobile="",Code="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pwd);
		findView();
	}
	
	private void findView() {
		mQueue=VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences=Common.getSharedPreferences(getApplicationContext());
		
		Code=getIntent().getStringExtra("Code");
		key_token=getIntent().getStringExtra("Key_Token");
		mobile=getIntent().getStringExtra("Mobile");
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("设置密码");
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		
		edit_user_pwd_1=(EditText) findViewById(R.id.edit_user_pwd_1);
		edit_user_pwd_2=(EditText) findViewById(R.id.edit_user_pwd_2);
		tv_user_ok=(TextView) findViewById(R.id.tv_user_ok);
		tv_user_ok.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_user_ok:
			if(checkSetting()){
				Setting();
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 设置密码，登录
	 */
	private void Setting() {

		// Shows the loading state, which both callbacks clear.
		startSubmit();
		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.policyapp.example/system/index.php/Authentication/NewRegister/findPwdPost/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						stopLoadAndHide();
						
						PathMap pathMap = new PathMap(response);
						// The toast is shown for every reply, success or not.
						Toast.makeText(UserPwdActivity.this, pathMap.getString("message"),
								Toast.LENGTH_SHORT).show();

						// The account is stored and the screen closes only on status 200 with
						// show_data. Otherwise the screen stays open for another attempt.
						if (pathMap.getInt("status") == 200) {
							if (pathMap.get("show_data") != null) {
								PathMap pathMap_data = pathMap.getPathMap("show_data");
								
								// Each key is written with its own edit and a synchronous commit.
								// _USER_TOKEN saved here is the token that logged-in screens such
								// as the surrender screen send with their requests.
								preferences.edit().putString("_ACTIVATE_STATUS", pathMap_data.getString("activate_status")).commit();
								preferences.edit().putString("_IS_GIFT_MONEY", pathMap_data.getString("is_gift_money")).commit();
								
								preferences.edit().putString("_USER_ID", pathMap_data.getString("user_id")).commit();
								
								preferences.edit().putString("_USER_TOKEN", pathMap_data.getString("token")).commit();
								preferences.edit().putString("_FULL_NAME", pathMap_data.getString("fullname")).commit();
								preferences.edit().putString("_USER_PHONE", pathMap_data.getString("mobile")).commit();
								preferences.edit().putString("_USER_HEAD", pathMap_data.getString("head_portrait")).commit();

								// Result 1 tells the caller that the password was set and the user
								// is logged in.
								setResult(1);
								finish();

							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						stopLoadAndHide();
						Toast.makeText(UserPwdActivity.this, "请检查网络是否连接",Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {// post请求的参数传递
				Map<String, String> map = new HashMap<String, String>();
				map.put("code", Code);
				map.put("key_token", key_token);
				map.put("mobile", mobile);
				// Only the second field is sent, because checkSetting has already required it to
				// equal the first.
				map.put("password", edit_user_pwd_2.getText().toString());
				return map;
			}

		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * 检查密码
	 */
	private boolean checkSetting(){
		boolean isTrue=false;
		// Both fields must be non-empty and identical. For example, "abc" and "abd" pass the empty
		// checks but fail on the mismatch.
		if(edit_user_pwd_1.getText().toString().equals("")){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else if(edit_user_pwd_2.getText().toString().equals("")){
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
		}else if(!edit_user_pwd_2.getText().toString().equals(edit_user_pwd_1.getText().toString())){
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}else{
			isTrue=true;
		}
		return isTrue;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 for request code 0 is passed back to this screen's caller, and this screen
		// closes too.
		if(requestCode==0&&resultCode==1){
			setResult(1);
			finish();
		}
	}

}
