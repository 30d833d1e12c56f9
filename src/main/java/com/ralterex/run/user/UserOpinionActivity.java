/*
 * Feedback form. It posts the stored user token, the contact text and the feedback text through
 * HttpKit to the feedback path. On success it shows the server message and goes back; on failure
 * it shows the error message and keeps the form so the user can send it again.
 */
package com.ralterex.run.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

public class UserOpinionActivity extends BaseActivity implements View.OnClickListener {

	// SharedPreferences
	private SharedPreferences preferences;

	private ImageView img_back; // 返回键
	private TextView tv_title; // 标题
	private EditText edit_opinion;
	private EditText edit_opinion_contact;
	private TextView tv_user_ok;

	/**
	 * A single HttpKit, created with the activity, is used for every submit from this screen.
	 */
	private HttpKit httpKit = HttpKit.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);

		findView();
	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("意见反馈");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		edit_opinion = (EditText) findViewById(R.id.edit_opinion);
		edit_opinion_contact = (EditText) findViewById(R.id.edit_opinion_contact);

		tv_user_ok = (TextView) findViewById(R.id.tv_user_ok);
		tv_user_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_user_ok:
			UpOpinion();
			break;
		default:
			break;
		}
	}

	/**
	 * The inputs are not checked here, so empty feedback or contact text is posted as it stands
	 * and any rejection comes back through fail.
	 */
	private void UpOpinion() {
		PathMap map = new PathMap();
		// If no token is stored, an empty string is sent.
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		map.put("mobile", edit_opinion_contact.getText().toString());
		map.put("content", edit_opinion.getText().toString());

		httpKit.post(UserOpinionActivity.this,
				"/System/AppUp/yjadd/alt/json", map, new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Toast.makeText(UserOpinionActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						// The screen closes only after a success; fail keeps the typed text.
						onBackPressed();
					}

					@Override
					public void fail(HttpError result) {
						Toast.makeText(UserOpinionActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT).show();

					}
				});
	}
}
