/*
 * A titled frame whose back arrow acts like the system back key; the body is a single
 * GuaranteeFragment.
 */
package com.ralterex.run;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.main.fragment.GuaranteeFragment;

/**
 * 保障产品页：标题栏下放 GuaranteeFragment(广告轮播 + 分组的保险产品列表)。由“保障”页第一个方块打开。
 */
public class GuaranteeFgActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TextView tv_title;
	private ImageView img_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guarantee_fg);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("保险保障");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// itself, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fl_guarantee, new GuaranteeFragment()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			// onBackPressed rather than finish, so the fragment back stack gets the key first.
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
