/*
 * Shows a read-only summary of the applicant and product taken from the incoming extras, then
 * submits the order. findView fills every field at creation: the birthday comes from the ID
 * number, the total from unit price times count, and the effective date is the next day.
 * subMitMessage reads the displayed values back and posts them with the stored user token. A
 * 17-character order id opens RunProductBuyActivity with the payment fields. A server status of
 * 250 opens a login prompt, and result code 3 from a screen started with request code 0 makes this
 * one return 3 and finish.
 */
package com.ralterex.run.product;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 类描述：订单确认页
 * */
public class RunProductOrderConfirmActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title, tv_order_name, tv_order_named, tv_order_sex, tv_order_idcard, tv_order_phone,
					 tv_order_birthday, tv_order_email, tv_product_name, tv_product_price, tv_product_money,
					 tv_product_time_limit, tv_product_paytime, tv_product_effectivedate, tv_product_beneficiary, tv_product_buy;
	private ImageView img_back;
	/**
	 * The pattern gives dates such as "2020-01-02", the form used for the effective date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SharedPreferences preferences;
	private Bundle bundle;
	private HttpKit httpKit = HttpKit.create();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order_confirm);
		findView();
	}

	/**
	 * 方法描述： 初始化组件
	 */
	private void findView() {
		// Only the stored user token is read from these preferences, when the order is submitted.
		preferences = Common.getSharedPreferences(getApplicationContext());
		
		// The bundle is kept in a field because subMitMessage reads "product_num" from it later.
		bundle = getIntent().getExtras();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("信息确认");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_order_name = (TextView) findViewById(R.id.tv_order_name);
		tv_order_name.setText(bundle.getString("user_name"));
		tv_order_named = (TextView) findViewById(R.id.tv_order_named);
		tv_order_named.setText("同投保人");
		tv_order_idcard = (TextView) findViewById(R.id.tv_order_idcard);
		tv_order_idcard.setText(bundle.getString("user_idcard"));
		tv_order_sex = (TextView) findViewById(R.id.tv_order_sex);
		tv_order_sex.setText(bundle.getString("user_sex"));
		tv_order_birthday = (TextView) findViewById(R.id.tv_order_birthday);
		// The birthday is derived from the ID number rather than passed in, so it always matches
		// the displayed ID.
		tv_order_birthday.setText(IDCardBirthday(bundle.getString("user_idcard")));
		tv_order_phone = (TextView) findViewById(R.id.tv_order_phone);
		tv_order_phone.setText(bundle.getString("user_phone"));
		tv_order_email = (TextView) findViewById(R.id.tv_order_email);
		tv_order_email.setText(bundle.getString("user_email"));
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_name.setText(bundle.getString("product_title"));
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		// Total = unit price × count in decimal, e.g. 12.5 × 3 gives "37.5" and 19.9 × 3 "59.7". An
		// integer result still shows ".0", e.g. "30.0".
		tv_product_price.setText(BigDecimal.valueOf(bundle.getDouble("product_unit_price")).multiply(BigDecimal.valueOf(bundle.getInt("product_num"))).toString());
		tv_product_money = (TextView) findViewById(R.id.tv_product_money);
		// The same product is computed again, so the money field shows the same total as the price
		// field.
		tv_product_money.setText(BigDecimal.valueOf(bundle.getDouble("product_unit_price")).multiply(BigDecimal.valueOf(bundle.getInt("product_num"))).toString());
		tv_product_time_limit = (TextView) findViewById(R.id.tv_product_time_limit);
		tv_product_time_limit.setText(bundle.getString("product_period"));
		tv_product_paytime = (TextView) findViewById(R.id.tv_product_paytime);
		tv_product_paytime.setText("一次交清");
		tv_product_effectivedate = (TextView) findViewById(R.id.tv_product_effectivedate);
		Calendar calendar = Calendar.getInstance();
		// Adding one day makes cover start at midnight of the following day, not today.
		calendar.add(Calendar.DATE, 1);
		tv_product_effectivedate.setText(dateFormat.format(calendar.getTime()) + "零时起");
		tv_product_beneficiary = (TextView) findViewById(R.id.tv_product_beneficiary);
		tv_product_beneficiary.setText("法定");
		tv_product_buy = (TextView) findViewById(R.id.tv_product_buy);
		tv_product_buy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			super.onBackPressed();
			break;
		case R.id.tv_product_buy:
			subMitMessage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 方法描述： 提交订单信息
	 */
	private void subMitMessage() {
		PathMap param = new PathMap();
		param.put("identity", getIntent().getStringExtra("identity"));
		// With no token stored, an empty string is sent.
		param.put("token", preferences.getString("_USER_TOKEN", ""));
		param.put("name", tv_order_name.getText().toString());
		// Only the exact text "男" maps to "M"; any other value, including empty, is sent as "F".
		param.put("sex", tv_order_sex.getText().toString().equals("男") ? "M" : "F");
		param.put("email", tv_order_email.getText().toString());
		param.put("id_number", tv_order_idcard.getText().toString());
		param.put("birthday", tv_order_birthday.getText().toString());
		param.put("mobile", tv_order_phone.getText().toString());
		// The count comes from the bundle, since no view on this screen shows it.
		param.put("num", bundle.getInt("product_num"));

		httpKit.post(this, "/ShoppingMall/ClientOrder/PostVerification/alt/json", param, new HttpPathMapResp() {
			@Override
			public void success(PathMap msg) {
				if(msg.get("show_data") != null){
					PathMap pay = msg.getPathMap("show_data");
					// Only an order id of exactly 17 characters counts as valid; any other length
					// shows the order-error toast instead.
					if(pay.getString("OrderId").length() == 17){
						Bundle insure_bundle = new Bundle();
						insure_bundle.putString("OrderId", pay.getString("OrderId"));
						insure_bundle.putString("title", pay.getString("title"));
						insure_bundle.putString("miaoshu", pay.getString("miaoshu"));
						insure_bundle.putString("value", pay.getString("value"));
						insure_bundle.putString("Rurl", pay.getString("Rurl"));
						// Request code 0 lets a result of 3 from the payment flow close this
						// screen as well.
						startActivityForResult(new Intent(RunProductOrderConfirmActivity.this, RunProductBuyActivity.class).putExtras(insure_bundle), 0);
					}else{
						Toast.makeText(RunProductOrderConfirmActivity.this, "抱歉，您订单出现异常，请重新下单并支付!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void fail(HttpError error) {
				// The response body is parsed only when the HTTP status is "210"; otherwise an
				// empty map gives status 0 and the generic toast.
				PathMap msg = "210".equals(error.getStatus()) ? new PathMap(error.getResponse()) : new PathMap();
				// Status 250 in the body is treated as a login problem, and the server's message
				// is shown in the prompt.
				if (msg.getInt("status", 0) == 250) {
					initLoginDialog(msg.getString("message"));
				} else {
					Toast.makeText(RunProductOrderConfirmActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 方法描述： 登陆提示框
	 */
	private void initLoginDialog(String s) {
		// The dialog is skipped if the activity is already finishing, because a dialog cannot be
		// shown on a window that is going away.
		if (!this.isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// The layout is set on the window after show(), replacing the dialog's default
			// content, so the lookups below find views in dialog_login.
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the window take focus and the soft keyboard come up as
			// SOFT_INPUT_STATE_VISIBLE asks.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(s);
			TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Login also uses request code 0, so only a login result of 3 would close this
					// screen; any other result leaves it open.
					startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
				}
			});
		}
	}

	/**
	 * 方法描述： 根据身份证号获取出生日期
	 */
	private String IDCardBirthday(String IDStr) {

		String idBody = "";
		// 判断号码的长度 15位或18位
		if (IDStr.length() == 18) {
			idBody = IDStr.substring(0, 17);
		} else if (IDStr.length() == 15) {
			// A 15-digit number has a two-digit year, so "19" is added after the first six digits;
			// "123456900102123" becomes "12345619900102123" and gives the same "1990-01-02".
			idBody = IDStr.substring(0, 6) + "19" + IDStr.substring(6, 15);
		}
		String strYear = idBody.substring(6, 10);// 年份
		String strMonth = idBody.substring(10, 12);// 月份
		String strDay = idBody.substring(12, 14);// 日
		return strYear + "-" + strMonth + "-" + strDay;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// Result 3 from the buy or login screen is set on this screen as well, so the screen
			// that opened it can close in turn.
			case 3:
				setResult(3);
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
