/*
 * Shows a read-only detail page for a policy order, filled entirely from the launching intent's
 * extras. It also offers a dial button and, for unpaid orders only, a button that opens the
 * purchase screen. The effective date comes from pay_time when the order is signed, and otherwise
 * from tomorrow's date. A result code 3 coming back from the purchase screen is passed up and
 * closes this page.
 */
package com.ralterex.run.withdrawals;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.product.RunProductBuyActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RunWithdrawalsOrderDetailActivity extends BaseActivity implements
		View.OnClickListener
{
	private ImageView img_back, img_phone;
	private TextView tv_title;
	/**
	 * Kept so the same extras can be forwarded to the purchase screen.
	 */
	private Bundle bundle;
	private String order_status, order_sign_isok;

	// 投保人的信息
	private TextView tv_order_name, tv_order_idcard, tv_order_sex,
			tv_order_birthday, tv_order_phone, tv_order_named;
	// 保险的信息
	private TextView tv_product_name, tv_product_price, tv_product_money,
			tv_product_time_limit, tv_product_paytime, tv_product_id,
			tv_product_effectivedate, tv_product_beneficiary, tv_product_buy;

	/**
	 * Formats the fallback effective date as year-month-day using the default locale, since none
	 * is passed.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_order_detail);
		findView();
	}

	@SuppressLint({ "InlinedApi", "SimpleDateFormat" })
	private void findView()
	{
		// Requires extras carrying order_status and order_sign_isok, because both are compared
		// with equals below; the other keys only feed text views.
		bundle = getIntent().getExtras();
		order_status = bundle.getString("order_status");
		order_sign_isok = bundle.getString("order_sign_isok");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("保单详情");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_phone = (ImageView) findViewById(R.id.img_phone);
		img_phone.setVisibility(View.VISIBLE);
		img_phone.setOnClickListener(this);
		// 投保人的信息
		tv_order_name = (TextView) findViewById(R.id.tv_order_name);
		tv_order_name.setText(bundle.getString("user_name"));
		tv_order_named = (TextView) findViewById(R.id.tv_order_named);
		tv_order_named.setText("同投保人");
		tv_order_idcard = (TextView) findViewById(R.id.tv_order_idcard);
		tv_order_idcard.setText(bundle.getString("user_idcard"));
		tv_order_sex = (TextView) findViewById(R.id.tv_order_sex);
		tv_order_sex.setText(bundle.getString("user_sex"));
		tv_order_birthday = (TextView) findViewById(R.id.tv_order_birthday);
		tv_order_birthday.setText(bundle.getString("birthday"));
		tv_order_phone = (TextView) findViewById(R.id.tv_order_phone);
		tv_order_phone.setText(bundle.getString("user_phone"));
		// 保险的信息
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_name.setText(bundle.getString("product_title"));
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_price.setText(bundle.getString("product_price"));
		tv_product_money = (TextView) findViewById(R.id.tv_product_money);
		tv_product_money.setText(bundle.getString("product_price"));
		tv_product_time_limit = (TextView) findViewById(R.id.tv_product_time_limit);
		tv_product_time_limit.setText(bundle.getString("product_period"));
		tv_product_paytime = (TextView) findViewById(R.id.tv_product_paytime);
		tv_product_paytime.setText("一次交清");
		tv_product_id = (TextView) findViewById(R.id.tv_product_id);
		tv_product_id.setText(bundle.getString("product_id"));
		tv_product_effectivedate = (TextView) findViewById(R.id.tv_product_effectivedate);

		// 未签约时从明天零时起生效
		Calendar calendar = Calendar.getInstance();
		// One day is added to the current time, so a page opened at any hour of a given day shows
		// the next day's date in yyyy-MM-dd followed by the midnight suffix.
		calendar.add(Calendar.DATE, 1);
		// Only an exact Y uses the server's pay_time; any other value shows tomorrow.
		if (order_sign_isok.equals("Y"))
		{
			tv_product_effectivedate.setText(bundle.getString("pay_time")
					+ "零时起");
		} else
		{
			tv_product_effectivedate.setText(dateFormat.format(calendar
					.getTime()) + "零时起");
		}

		tv_product_beneficiary = (TextView) findViewById(R.id.tv_product_beneficiary);
		tv_product_beneficiary.setText("法定");
		tv_product_buy = (TextView) findViewById(R.id.tv_product_buy);
		tv_product_buy.setOnClickListener(this);
		// The buy button appears only for waitpay orders; it still has the listener, but a GONE
		// view cannot be tapped.
		if (order_status.equals("waitpay"))
		{
			tv_product_buy.setVisibility(View.VISIBLE);
		} else
		{
			tv_product_buy.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_phone:
			// ACTION_DIAL opens the dialer with the number filled in rather than placing the call,
			// so no call permission is needed.
			Uri uri = Uri.parse("tel:" + "4000000000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);

			break;
		case R.id.tv_product_buy:
			// All received extras are forwarded unchanged, so the purchase screen gets the same
			// order fields.
			startActivityForResult(new Intent(RunWithdrawalsOrderDetailActivity.this,
					RunProductBuyActivity.class).putExtras(bundle), 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 3 for request 0 is passed upward; any other outcome keeps this page open.
		if (requestCode == 0 && resultCode == 3)
		{
			setResult(3);
			finish();
		}
	}

}
