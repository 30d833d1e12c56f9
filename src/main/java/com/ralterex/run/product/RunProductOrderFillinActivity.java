/*
 * Collects and checks the policyholder's details and forwards them to the order confirmation.
 * checkForm tests the fields in screen order and stops at the first problem. isIdCard handles the
 * ID number's length, birth date and check character. On success every incoming extra is copied
 * and the five user_ values are added. A result 3 coming back from the confirmation closes this
 * page too.
 */
package com.ralterex.run.product;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类描述：投保人信息填写页
 * Takes the policyholder's name, sex, ID number, phone and e-mail, checks them, and hands them with
 * the product extras (identity, product_title, product_unit_price, product_num, product_period) to
 * the order confirmation. Result 3 (paid) is passed up.
 */
public class RunProductOrderFillinActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title, tv_product_name, tv_product_next;
	private ImageView img_back;
	private EditText edit_order_name, edit_order_idcard, edit_order_phone, edit_order_email;
	private RadioButton rb_order_male, rb_order_female;
	private SharedPreferences preferences;

	/** 身份证校验码的加权因子与校验码 */
	private static final int[] ID_WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * Indexed by the weighted sum modulo 11, so it holds one check character for each remainder
	 * from 0 to 10.
	 */
	private static final char[] ID_CHECK = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order_fillin);
		findView();
	}

	/**
	 * 方法描述： 初始化组件
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("投保人信息");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_name.setText(getIntent().getStringExtra("product_title"));
		edit_order_name = (EditText) findViewById(R.id.edit_order_name);
		rb_order_male = (RadioButton) findViewById(R.id.rb_order_male);
		rb_order_female = (RadioButton) findViewById(R.id.rb_order_female);
		// With male checked from the start, the sex check in checkForm passes unless both buttons
		// end up unchecked.
		rb_order_male.setChecked(true);
		edit_order_idcard = (EditText) findViewById(R.id.edit_order_idcard);
		edit_order_phone = (EditText) findViewById(R.id.edit_order_phone);
		// The phone field starts with the stored _USER_PHONE value, or empty when none is stored.
		edit_order_phone.setText(preferences.getString("_USER_PHONE", ""));
		edit_order_email = (EditText) findViewById(R.id.edit_order_email);
		tv_product_next = (TextView) findViewById(R.id.tv_product_next);
		tv_product_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_product_next:
			String message = checkForm();
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				break;
			}
			Bundle bundle = new Bundle();
			if (getIntent().getExtras() != null) {
				// Copying the incoming extras first carries identity and the product_ values on to
				// the confirmation.
				bundle.putAll(getIntent().getExtras());
			}
			bundle.putString("user_name", edit_order_name.getText().toString().trim());
			bundle.putString("user_sex", rb_order_female.isChecked() ? "女" : "男");
			// Upper-casing lets a lower-case x pass as the check character, and the forwarded ID
			// has the same form that was checked.
			bundle.putString("user_idcard", edit_order_idcard.getText().toString().trim().toUpperCase());
			bundle.putString("user_phone", edit_order_phone.getText().toString().trim());
			bundle.putString("user_email", edit_order_email.getText().toString().trim());
			// Request code 0 is the one onActivityResult checks for result 3.
			startActivityForResult(new Intent(this, RunProductOrderConfirmActivity.class).putExtras(bundle), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * 方法描述： 检查表单，返回第一个不合格项的提示，全部合格时返回 null
	 */
	private String checkForm() {
		String name = edit_order_name.getText().toString().trim();
		String idcard = edit_order_idcard.getText().toString().trim().toUpperCase();
		String phone = edit_order_phone.getText().toString().trim();
		String email = edit_order_email.getText().toString().trim();
		if (name.equals("")) {
			return "请输入投保人姓名";
		}
		if (!rb_order_male.isChecked() && !rb_order_female.isChecked()) {
			return "请选择投保人性别";
		}
		if (idcard.equals("")) {
			return "请输入投保人身份证号码";
		}
		if (!isIdCard(idcard)) {
			return "身份证号码格式不正确";
		}
		if (phone.equals("")) {
			return "请输入投保人手机号码";
		}
		// Eleven digits starting with 1, such as 13800000000; spaces or a country prefix fail.
		if (!phone.matches("1\\d{10}")) {
			return "手机号码格式不正确";
		}
		if (email.equals("")) {
			return "请输入投保人邮箱";
		}
		if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
			return "邮箱格式不正确";
		}
		return null;
	}

	/**
	 * 方法描述： 校验身份证号码：15 位数字，或 17 位数字加校验位（数字或 X），出生日期有效，18 位时校验码正确
	 */
	private boolean isIdCard(String id) {
		String birthday;
		if (id.matches("\\d{15}")) {
			// A 15-digit number keeps a six-digit birth date at positions 6 to 11 without the
			// century, so digits 850312 there become 19850312.
			birthday = "19" + id.substring(6, 12);
		} else if (id.matches("\\d{17}[\\dX]")) {
			birthday = id.substring(6, 14);
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				// Each of the first 17 digits is multiplied by the weight at the same position and
				// the products are summed.
				sum += (id.charAt(i) - '0') * ID_WEIGHT[i];
			}
			// For a sum of 189, 189 % 11 is 2, so the last character must be X.
			if (ID_CHECK[sum % 11] != id.charAt(17)) {
				return false;
			}
		} else {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects dates such as 19990230 instead of rolling them into March.
		format.setLenient(false);
		try {
			Date date = format.parse(birthday);
			// The birth date must not be after now and must fall in 1900 or later; 18991231 sorts
			// below "1900" and fails.
			return date.getTime() <= System.currentTimeMillis() && birthday.compareTo("1900") > 0;
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Result 3 (paid) is passed up and this page closes with the rest of the chain.
		if (requestCode == 0 && resultCode == 3) {
			setResult(3);
			finish();
		}
	}
}
