/*
 * Lets a signed-in user change their password. The old, new and confirm fields are checked
 * locally, the old and new passwords are posted with the stored token, and on status 200 the
 * stored session keys are removed and the login screen opens. checkRegistInfo runs its checks in
 * order, stops at the first failure and shows its message in tv_point. submitModify runs only when
 * every check passes. oldPwd and newPwd are set during validation and read later by getParams, so
 * validation must come before submission.
 */
package com.ralterex.run.person;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonPwdModify extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener {

	private ImageView iv_Back;
	private TextView tv_Title;
	private EditText et_old_pwd, et_new_pwd, et_new_pwd_retry;
	private Button btn_submit;
	private TextView tv_point;

	private SharedPreferences preferences;
	private RequestQueue mQueue;
	private ProgressDialog dialog;

	/**
	 * Set by checkRegistInfo on each submit attempt and read when the request's parameters are
	 * built.
	 */
	private String oldPwd;//原密码
	private String newPwd;//新密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_pwd_modify);
		setUpViews();
	}

	/** 设置界面控件*/
	private void setUpViews() {
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences = Common.getSharedPreferences(this);
		tv_point = (TextView) findViewById(R.id.tv_point);
		tv_Title = (TextView) findViewById(R.id.tv_title);
		tv_Title.setVisibility(View.VISIBLE);
		tv_Title.setText("修改密码");
		iv_Back = (ImageView) findViewById(R.id.img_back);
		iv_Back.setVisibility(View.VISIBLE);
		iv_Back.setOnClickListener(this);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_old_pwd.setOnFocusChangeListener(this);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd.setOnFocusChangeListener(this);
		et_new_pwd_retry = (EditText) findViewById(R.id.et_new_pwd_retry);
		et_new_pwd_retry.setOnFocusChangeListener(this);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.cancelAll(this);
	}

	/**
	 * 验证密码：6-16位字母或数字组成
	 * @param pass 输入的密码
	 * @return 验证结果：true - 成功，false：失败
	 */
	private boolean checkPwd(String pass) {
		// Matches the whole string: 6 to 16 ASCII letters or digits. E.g. "abc123" passes, while
		// "abc12" (too short) and "abc_123" (underscore) fail.
		String regex = "^[0-9a-zA-Z]{6,16}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(pass);
		return m.matches();
	}

	/**
	 * 验证两次输入的密码是否相同
	 * @param pwd1 第一次输入的密码
	 * @param pwd2 第二次输入的密码
	 * @return 验证结果：true - 成功，false：失败
	 */
	private boolean checkRePwd(String pwd1, String pwd2) {
		// Exact, case-sensitive comparison of the two trimmed inputs.
		return pwd1.equals(pwd2);
	}

	/**
	 * 输入信息错误提示
	 * @param errorInf 错误信息内容
	 */
	private void showErrorInfo(String errorInf) {
		tv_point.setText(errorInf);
	}

	/**
	 * Builds a new progress dialog on each call and stores it in the field, so dismissDialog
	 * closes the latest one. The back key cancels it but a touch outside does not, and the window
	 * is drawn at 0.8 alpha.
	 */
	private void starDialogInfo() {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 0.8f;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/** 结束信息展示对话框 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/** 验证信息完整性 */
	private boolean checkRegistInfo() {
		boolean result = false;
		oldPwd = et_old_pwd.getText().toString().trim();
		// The old password is only required to be non-empty after trimming. Its format is not
		// checked.
		if (oldPwd == null || oldPwd.length() <= 0 || oldPwd.isEmpty()) {
			showErrorInfo("请输入原密码");
		} else {
			// Each step that passes clears tv_point, so a message from an earlier failed attempt
			// goes away.
			tv_point.setText("");
			newPwd = et_new_pwd.getText().toString().trim();
			if (!checkPwd(newPwd)) {
				showErrorInfo("请输入正确密码格式:6-16位字母加数字组合");
			} else {
				tv_point.setText("");
				String pwd_again = et_new_pwd_retry.getText().toString().trim();
				// The confirm field is compared with the new password after both have been
				// trimmed.
				if (!checkRePwd(pwd_again, newPwd)) {
					showErrorInfo("密码输入不一致");
				} else {
					tv_point.setText("");
					result = true;
				}
			}
		}
		return result;
	}

	/** 控件单击事件*/
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.btn_submit:
			if (checkRegistInfo()) {
				submitModify();
			}
			break;
		}

	}

	/** 提交数据 */
	private void submitModify() {
		starDialogInfo();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.sample-host.example/system/index.php/Authentication/Profile/UpdataPwdPost/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissDialog();
						PathMap result = new PathMap(response);
						if (result != null) {
							if (result.getInt("status") == 200) {
								Toast.makeText(PersonPwdModify.this, result.getString("message"), Toast.LENGTH_LONG).show();
								// On success every listed session key is removed with its own
								// commit, so the user must sign in again with the new password.
								preferences.edit().remove("_USER_TOKEN").commit();
								preferences.edit().remove("_USER_NAME").commit();
								preferences.edit().remove("_USER_ID").commit();
								preferences.edit().remove("_FULL_NAME").commit();
								preferences.edit().remove("_SMS_CODE").commit();
								preferences.edit().remove("_GIFT_STATUS").commit();
						        preferences.edit().remove("_GIFT_MONEY").commit();
						        preferences.edit().remove("_GIFT_END_TIME").commit();
						        preferences.edit().remove("_GIFT_DAYS_NUM").commit();
						        preferences.edit().remove("_GIFT_SHOW_TEXT").commit();
						        preferences.edit().remove("_ACTIVATE_STATUS").commit();
						        preferences.edit().remove("_IS_GIFT_MONEY").commit();
								startActivity(new Intent(PersonPwdModify.this,UserLoginActivity.class));
								finish();
							} else {
								// Any status other than 200 shows the server's reason, e.g. a wrong old
								// password. A network error only closes the progress dialog.
								Toast.makeText(PersonPwdModify.this, result.getString("message"), Toast.LENGTH_LONG).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissDialog();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Falls back to an empty string when no token is stored.
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("password", oldPwd);
				map.put("newpassword", newPwd);
				return map;
			}			
		};
		mQueue.add(stringRequest);
	}

	/** 焦点改变事件*/
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.et_old_pwd:
				et_old_pwd.setCursorVisible(true);// 再次点击显示光标
				break;
			case R.id.et_new_pwd:
				et_new_pwd.setCursorVisible(true);// 再次点击显示光标
				break;
			case R.id.et_new_pwd_retry:
				et_new_pwd_retry.setCursorVisible(true);// 再次点击显示光标
				// Focusing the confirm field erases whatever was in it, so the user retypes it
				// each time.
				et_new_pwd_retry.setText("");
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.et_old_pwd:			
				et_old_pwd.setCursorVisible(false);// 失去焦点隐藏光标
				break;
			case R.id.et_new_pwd:			
				et_new_pwd.setCursorVisible(false);// 失去焦点隐藏光标
				break;
			case R.id.et_new_pwd_retry:
				et_new_pwd_retry.setCursorVisible(false);// 失去焦点隐藏光标
				String retryPwd = et_new_pwd_retry.getText().toString();
				// The hint is only set again when the field is empty as it loses focus.
				if (retryPwd == null || retryPwd.equals("") || retryPwd.length() == 0) {
					et_new_pwd_retry.setHint("再次输入新密码");
				}
				break;
			}
		}

	}

}
