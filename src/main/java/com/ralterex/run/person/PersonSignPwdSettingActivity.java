/*
 * Shows whether the gesture password is on and sends the user to turn it on, turn it off or change
 * it. The switch and the change row are refreshed from the preferences in onResume and after every
 * returned result, so the screen reflects whatever the gesture screens saved. Turning it on opens
 * PersonSignPwd directly. Turning it off first asks PersonCheckSignPwd for the old gesture, and
 * both preference values are cleared only on an OK result for request 1 that carries isSignPwdOpen
 * false.
 */
package com.ralterex.run.person;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;

/**
 * 手势密码设置：开启（绘制新手势）、关闭（先验证原手势）、修改（先验证原手势再绘制新手势）
 */
public class PersonSignPwdSettingActivity extends BaseActivity implements View.OnClickListener {
	private ImageView img_back;
	private TextView tv_title;
	private LinearLayout lin_sign_pwd_switch, lin_sign_pwd_modify;
	private CompoundButton switch_sign_pwd;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_sign_pwd_setting);
		findView();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("手势密码");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		lin_sign_pwd_switch = (LinearLayout) findViewById(R.id.lin_sign_pwd_switch);
		lin_sign_pwd_switch.setOnClickListener(this);
		lin_sign_pwd_modify = (LinearLayout) findViewById(R.id.lin_sign_pwd_modify);
		lin_sign_pwd_modify.setOnClickListener(this);
		switch_sign_pwd = (CompoundButton) findViewById(R.id.switch_sign_pwd);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here covers screens opened with plain startActivity, which return no result.
		updateView();
	}

	/**
	 * Open means the flag is on and a non-empty code is stored; a flag left on with an empty code
	 * counts as closed.
	 */
	private boolean isSignOpen() {
		return preferences.getBoolean(Common.ON_OFF_SIGN_PWD, false)
				&& !preferences.getString(Common.USER_SIGN_PWD, "").equals("");
	}

	private void updateView() {
		boolean open = isSignOpen();
		switch_sign_pwd.setChecked(open);
		// The change row is hidden while the password is off.
		lin_sign_pwd_modify.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.lin_sign_pwd_switch:
			if (isSignOpen()) {
				// 关闭前验证原手势密码
				startActivityForResult(new Intent(this, PersonCheckSignPwd.class).putExtra("lookinfo", "关闭手势密码"), 1);
			} else {
				startActivity(new Intent(this, PersonSignPwd.class));
			}
			break;
		case R.id.lin_sign_pwd_modify:
			// 验证通过后 PersonCheckSignPwd 打开 PersonSignPwd
			startActivity(new Intent(this, PersonCheckSignPwd.class).putExtra("lookinfo", "输入原手势密码"));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// isSignPwdOpen defaults to true, so a result without that extra never turns the password
		// off.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null
				&& !data.getBooleanExtra("isSignPwdOpen", true)) {
			preferences.edit().putBoolean(Common.ON_OFF_SIGN_PWD, false).commit();
			preferences.edit().putString(Common.USER_SIGN_PWD, "").commit();
			Toast.makeText(this, "手势密码已关闭", Toast.LENGTH_SHORT).show();
		}
		// Runs for every result, cancelled ones included, so the switch snaps back to the stored
		// state.
		updateView();
	}
}
