/*
 * First step of code login. It accepts a phone number whose trimmed length is 11 and opens
 * UserCheckCodeActivity for a result, passing the number as the "Phone" extra. When that screen
 * returns 1, this screen returns 1 and closes, so the login screen that opened it with request 0
 * also sees success.
 */
package com.ralterex.run.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.NoTokenBaseActivity;
import com.ralterex.run.R;

public class UserPhoneActivity extends NoTokenBaseActivity implements
		View.OnClickListener {

	private ImageView img_back; // 返回键
	private TextView tv_title; // 标题
	private EditText edit_user_phone; // 手机号输入
	private TextView tv_user_next; // 下一步

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_phone);

		findView();
	}

	/**
	 * 初始化控件
	 */
	private void findView() {

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("输入手机号");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		edit_user_phone = (EditText) findViewById(R.id.edit_user_phone);
		tv_user_next = (TextView) findViewById(R.id.tv_user_next);
		tv_user_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.img_back:
			onBackPressed();
			break;
		// 下一步
		case R.id.tv_user_next:
			// Only the trimmed length is checked, but the untrimmed text is what goes into the
			// extra.
			if (edit_user_phone.getText().toString().trim().length() == 11) {
				startActivityForResult(new Intent(getApplicationContext(),
						UserCheckCodeActivity.class).putExtra("Phone",
						edit_user_phone.getText().toString()), 0);
			} else {
				Toast.makeText(this, "请输入正确的11位手机号码！", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0 with result 1 is passed on; any other result leaves this screen open so
		// the user can change the number.
		if (requestCode == 0 && resultCode == 1){
			setResult(1);
			finish();
		}
	}
}
