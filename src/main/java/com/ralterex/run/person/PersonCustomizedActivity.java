/*
 * Shows a screen titled 个性定制 whose only working control is the back image in the title bar;
 * onCreate makes that image visible and registers the activity as its listener, and onClick hands
 * its taps to onBackPressed.
 */
package com.ralterex.run.person;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;

/**
 * 个性定制。主界面的入口(img_add)已不再显示,这里只保留一个可以返回的空界面。
 */
public class PersonCustomizedActivity extends BaseActivity implements View.OnClickListener {

	private ImageView img_back;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_customized);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("个性定制");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			onBackPressed();
		}
	}
}
