/*
 * Pays one order in two stages that share the paid flag: first the payment client, then a GET to
 * the order's Rurl. onClick checks the extras, sends the first tap to pay() and sends any tap
 * after a successful payment straight to notifyPaid(). Only a 200 answer to the notification ends
 * the screen with result 3. A failed notification keeps the screen open for another try.
 */
package com.ralterex.run.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.paysdk.PayClient;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;

/**
 * 类描述：支付页
 * Pays the order named by the extras OrderId (17 characters), title, miaoshu, value and Rurl
 * (optional: success, the shop page to show after payment). The payment provider is asked to pay;
 * when it answers paid, the order's Rurl tells the server, which marks the order paid, and the
 * screen returns result 3. When it answers unpaid, the screen says so and returns without 3, and
 * the order stays unpaid.
 */
public class RunProductBuyActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title, tv_buy_order_id, tv_buy_title, tv_buy_miaoshu, tv_buy_value, tv_product_pay;
	private ImageView img_back;
	private RequestQueue mQueue;

	/**
	 * All six are copied from intent extras once in findView and are null when an extra is
	 * missing.
	 */
	private String orderId, title, miaoshu, value, rurl, success;
	/** Set once the provider has answered paid, so a retry only tells the server again. */
	private boolean paid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_buy);
		findView();
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		orderId = getIntent().getStringExtra("OrderId");
		title = getIntent().getStringExtra("title");
		miaoshu = getIntent().getStringExtra("miaoshu");
		value = getIntent().getStringExtra("value");
		rurl = getIntent().getStringExtra("Rurl");
		success = getIntent().getStringExtra("success");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("订单支付");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_buy_order_id = (TextView) findViewById(R.id.tv_buy_order_id);
		tv_buy_order_id.setText(orderId);
		tv_buy_title = (TextView) findViewById(R.id.tv_buy_title);
		tv_buy_title.setText(title);
		tv_buy_miaoshu = (TextView) findViewById(R.id.tv_buy_miaoshu);
		tv_buy_miaoshu.setText(miaoshu);
		tv_buy_value = (TextView) findViewById(R.id.tv_buy_value);
		// A missing value leaves the amount blank rather than showing the currency symbol alone.
		tv_buy_value.setText(value == null ? "" : "¥" + value);
		tv_product_pay = (TextView) findViewById(R.id.tv_product_pay);
		tv_product_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_product_pay:
			// The order is refused unless OrderId is exactly 17 characters and Rurl is non-empty;
			// a 16-character id only shows the toast.
			if (orderId == null || orderId.length() != 17 || rurl == null || rurl.equals("")) {
				Toast.makeText(this, "抱歉，您订单出现异常，请重新下单并支付!", Toast.LENGTH_SHORT).show();
			} else if (paid) {
				notifyPaid();
			} else {
				pay();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 方法描述： 调用支付
	 */
	private void pay() {
		startSubmit();
		// The button stays disabled until the payment callback, so a second tap cannot start
		// another payment meanwhile.
		tv_product_pay.setEnabled(false);
		PayClient.pay(this, orderId, title, miaoshu, value, new PayClient.PayCallback() {
			@Override
			public void onPayResult(boolean isPaid, String message) {
				stopLoadAndHide();
				tv_product_pay.setEnabled(true);
				if (isPaid) {
					// Set before notifying, so if the notification fails the next tap skips the
					// payment client.
					paid = true;
					notifyPaid();
				} else {
					Toast.makeText(RunProductBuyActivity.this, message + "，订单仍为待支付", Toast.LENGTH_SHORT).show();
					// An unpaid answer shows the client's message and closes the screen with
					// RESULT_CANCELED.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	/**
	 * 方法描述： 支付成功后通过订单的 Rurl 通知服务器
	 */
	private void notifyPaid() {
		startSubmit();
		// A Rurl starting with "http" is used as is; otherwise it is appended, so "/Order/paid/1"
		// becomes Common.API_URL + "/Order/paid/1".
		String url = rurl.startsWith("http") ? rurl : Common.API_URL + rurl;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				stopLoadAndHide();
				PathMap result = new PathMap(response);
				if (result.getInt("status") == 200) {
					Toast.makeText(RunProductBuyActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					if (success != null && !success.equals("")) {
						// The success page is started before finishing, so it stays on screen once
						// this one closes.
						startActivity(new Intent(RunProductBuyActivity.this, CommonWebActivity.class).putExtra("url", success));
					}
					// Result 3 is the paid code that RunProductOrderFillinActivity also passes up.
					setResult(3);
					finish();
				} else {
					// A non-200 answer leaves paid true and the screen open, so the next tap
					// repeats only the notification.
					Toast.makeText(RunProductBuyActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				stopLoadAndHide();
				Toast.makeText(RunProductBuyActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(stringRequest);
	}
}
