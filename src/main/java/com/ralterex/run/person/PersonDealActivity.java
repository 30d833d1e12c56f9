/*
 * Shows a deal screen whose content area holds one fragment at a time, swapped by a two-button
 * radio group. The financing fragment is placed first when the views are set up. Checking the
 * first button shows it again, and checking the second shows the ensure fragment. The back image
 * closes the activity.
 */
package com.ralterex.run.person;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralterex.run.R;
import com.ralterex.run.main.fragment.DealContentFragment_ensure;
import com.ralterex.run.main.fragment.DealContentFragment_financing;

public class PersonDealActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private RadioGroup rgScreening;
	private RadioButton rbDealLeft;
	private RadioButton rbDealRight;
	private ImageView imgBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_deal);
		setupViews();
	}

	private void setupViews() {
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(this);
		rgScreening = (RadioGroup) findViewById(R.id.deal_rg);
		rgScreening.setVisibility(View.VISIBLE);
		rgScreening.setOnCheckedChangeListener(this);
		rbDealLeft = (RadioButton) findViewById(R.id.deal_rg_rb1);
		rbDealLeft.setText(R.string.title_deal_rg_rb1);
		rbDealRight = (RadioButton) findViewById(R.id.deal_rg_rb2);
		rbDealRight.setText(R.string.title_deal_rg_rb2);
		// With the second button hidden, the user can only check the first button, so the ensure
		// branch runs only if that button is checked some other way.
		rbDealRight.setVisibility(View.GONE);
		
		// 运行时显示一个根布局
		rplFragment(new DealContentFragment_financing());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		// Each check creates a new fragment instance, so nothing is kept from the fragment being
		// replaced.
		case R.id.deal_rg_rb1:
			rplFragment(new DealContentFragment_financing());
			break;
		case R.id.deal_rg_rb2:
			rplFragment(new DealContentFragment_ensure());
			break;

		default:
			break;
		}
	}

	/**
	 * replace removes whatever fragment is in deal_content and adds the given one. commit only
	 * schedules the transaction, so the swap happens after this method returns.
	 */
	private void rplFragment(Fragment f) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.deal_content, f);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;

		default:
			break;
		}
	}
}
