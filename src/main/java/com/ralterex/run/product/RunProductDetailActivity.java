/*
 * Shows one product's details, fetched by the "identity" string passed in the launching intent,
 * and lets the user pick a quantity and start a purchase. onCreate must run findView before
 * getProductDetail, because the response callback writes straight into the view fields and into
 * number_max and unit_price. Those two fields and the quantity box are the state that onClick's
 * buy branch reads later. A purchase opens either an order screen or a binding screen, both with
 * request code 0. Result code 3 from either one is passed up and closes this screen too.
 */
package com.ralterex.run.product;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserBidingActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.NetResizableImageView;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品详情界面
 */
public class RunProductDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tv_title;
	private ImageView img_back;
	private ImageView img_phone;
	private TextView tv_product_title;
	private TextView tv_product_rate;
	private TextView tv_product_each;
	private TextView tv_product_cut;
	private TextView tv_product_add;
	private EditText tv_product_number;
	private TextView tv_product_number_max;
	private TextView tv_product_detail;
	private NetResizableImageView img_product_capital;
	private TextView tv_product_hint;
	private TextView tv_product_area;

	private ForegroundColorSpan yellowSpan;
	private SpannableStringBuilder builder_hint;
	private SpannableStringBuilder builder_area;

	private RelativeLayout rlin_product_notice;
	private ImageView img_product_updown_notice;
	private RelativeLayout relin_product_notice;
	private NetResizableImageView img_product_notice;

	private RelativeLayout rlin_product_detail;
	private ImageView img_product_updown_detail;
	private LinearLayout lin_product_detail;
	private TextView tv_insurance_age;
	private TextView tv_insurance_period;
	private TextView tv_insurance_range;
	private TextView tv_insurance_cost;
	private TextView tv_death_insurance;
	private TextView tv_the_expiration_of_the_insurance;
	private TextView tv_receiving_way;
	private TextView tv_receiving_cost;
	private TextView tv_effective_time;
	private TextView tv_policy_form;
	private TextView tv_period_of_hesitation;
	private RelativeLayout rlin_product_question;
	private ImageView img_product_updown_question;
	private LinearLayout lin_product_question;
	private TextView tv_product_buy;

	/**
	 * Per-person purchase limit from the response's "buynum". It stays 0 until a response arrives,
	 * so any quantity of 1 or more is rejected by the buy check until then.
	 */
	private int number_max = 0;

	private RequestQueue mQueue;
	/**
	 * Read only in the buy branch, where "_ACTIVATE_STATUS" equal to "Y" decides which screen
	 * opens.
	 */
	private SharedPreferences preferences;

	private HttpKit httpKit = HttpKit.create();

	/**
	 * Price of one unit, parsed from the response. It is passed to the order screen as a double,
	 * separately from the formatted "¥…元/份" label.
	 */
	private double unit_price = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		findView();
		getProductDetail();
	}

	/**
	 * Sends a single GET with the identity as its only parameter. The success callback fills the
	 * views only when both "show_data" and its "product_info" exist; otherwise the screen keeps
	 * its layout defaults.
	 */
	private void getProductDetail() {
		PathMap map = new PathMap();
		map.put("identity", getIntent().getStringExtra("identity"));
		httpKit.get(this, "/Product/Product/productshow/alt/json", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						if (result.get("show_data") != null) {
							PathMap show_data = result.getPathMap("show_data");
							if (show_data.get("product_info") != null) {
								PathMap product_info = show_data
										.getPathMap("product_info");
								tv_product_title.setText(product_info
										.getString("title"));
								tv_product_rate.setText("保证利率"
										+ product_info.getString("baodill")
										+ "%");
								tv_product_each.setText("¥"
										+ product_info.getString("price")
										+ "元/份");
								// Double.parseDouble throws on text that is not a number. The
								// views after this line, including the question list, would then
								// stay unfilled.
								unit_price = Double.parseDouble(product_info
										.getString("price"));
								number_max = product_info.getInt("buynum");
								tv_product_number_max.setText("（每人限购"
										+ number_max + "份）");
								tv_product_detail.setText(product_info
										.getString("productms"));

								// One loader with a fresh BitmapCache serves both images of this
								// response. It uses the request queue prepared in findView, which
								// must already be set.
								ImageLoader imageLoader = new ImageLoader(
										mQueue, new BitmapCache());
								img_product_capital
										.setImageUrl(
												product_info
														.getString("product_liu_image"),
												imageLoader);

								tv_product_hint.setText("温馨提示："
										+ product_info.getString("tisi"));
								// The label "温馨提示：" is five characters including the full-width
								// colon, so span 0..5 colours exactly that label and leaves the
								// server text plain. For example, with tips "abc" the text is
								// eight characters, and only indices 0–4 are coloured.
								builder_hint = new SpannableStringBuilder(
										tv_product_hint.getText().toString());
								builder_hint.setSpan(yellowSpan, 0, 5,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								tv_product_hint.setText(builder_hint);

								tv_product_area.setText("销售区域："
										+ product_info.getString("quyu"));
								builder_area = new SpannableStringBuilder(
										tv_product_area.getText().toString());
								// Same five-character rule as the hint: "销售区域：" is five
								// characters, so only the label takes the colour.
								builder_area.setSpan(yellowSpan, 0, 5,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								tv_product_area.setText(builder_area);

								img_product_notice.setImageUrl(
										product_info.getString("thumbnail"),
										imageLoader);

								tv_insurance_age.setText(product_info
										.getString("tbage"));
								tv_insurance_period.setText(product_info
										.getString("qijian"));
								tv_insurance_range.setText(product_info
										.getString("fanwei"));
								tv_insurance_cost.setText(product_info
										.getString("csfeiyong"));
								tv_death_insurance.setText(product_info
										.getString("sgbxprice"));
								tv_the_expiration_of_the_insurance
										.setText(product_info.getString("mqbxprice"));
								tv_receiving_way.setText(product_info
										.getString("tbfs"));
								tv_receiving_cost.setText(product_info
										.getString("tblqprice"));
								tv_effective_time.setText(product_info
										.getString("sxtime"));
								tv_policy_form.setText(product_info.getString("bdtype"));
								tv_period_of_hesitation.setText(product_info.getString("yytime"));
								
								// The question list is optional and is checked separately from
								// product_info. When it is missing, the question section stays
								// empty.
								if (show_data.get("question_list") != null) {
									List<PathMap> question_list = new ArrayList<>();
									question_list.clear();
									question_list.addAll(show_data.getList("question_list",PathMap.class));
									// Each entry inflates one row holding its question and answer
									// and appends it to the section. Three entries give three rows
									// in response order, and an empty list adds none.
									for (int i = 0; i < question_list.size(); i ++) {
										View view = View.inflate(getApplicationContext(), R.layout.item_product_question, null);
										TextView tv_product_item_question = (TextView) view.findViewById(R.id.tv_product_item_question);
										TextView tv_product_item_answer = (TextView) view.findViewById(R.id.tv_product_item_answer);
										tv_product_item_question.setText(question_list.get(i).getString("question_title"));
										tv_product_item_answer.setText(question_list.get(i).getString("answer"));
										lin_product_question.addView(view);
									}
								}

							}

						}
					}

					// Failure is ignored. Labels keep their layout text, number_max stays 0 and
					// unit_price stays 0.
					@Override
					public void fail(HttpError result) {

					}
				});
	}

	/**
	 * Looks up every view and wires the click listeners. It also creates the colour span that the
	 * response callback reuses, so it must run before any response is handled.
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		// Shared Volley queue obtained from the application context; the image loaders built in
		// the callback use it.
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("产品详情");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_phone = (ImageView) findViewById(R.id.img_phone);
		img_phone.setVisibility(View.VISIBLE);
		img_phone.setOnClickListener(this);

		tv_product_title = (TextView) findViewById(R.id.tv_product_title);
		tv_product_rate = (TextView) findViewById(R.id.tv_product_rate);
		tv_product_each = (TextView) findViewById(R.id.tv_product_each);

		tv_product_cut = (TextView) findViewById(R.id.tv_product_cut);
		tv_product_cut.setOnClickListener(this);
		tv_product_add = (TextView) findViewById(R.id.tv_product_add);
		tv_product_add.setOnClickListener(this);
		tv_product_number = (EditText) findViewById(R.id.tv_product_number);
		tv_product_number_max = (TextView) findViewById(R.id.tv_product_number_max);

		tv_product_detail = (TextView) findViewById(R.id.tv_product_detail);
		img_product_capital = (NetResizableImageView) findViewById(R.id.img_product_capital);

		tv_product_hint = (TextView) findViewById(R.id.tv_product_hint);
		tv_product_area = (TextView) findViewById(R.id.tv_product_area);
		yellowSpan = new ForegroundColorSpan(Color.parseColor("#F5C657"));

		rlin_product_notice = (RelativeLayout) findViewById(R.id.rlin_product_notice);
		rlin_product_notice.setOnClickListener(this);
		img_product_updown_notice = (ImageView) findViewById(R.id.img_product_updown_notice);
		relin_product_notice = (RelativeLayout) findViewById(R.id.relin_product_notice);
		img_product_notice = (NetResizableImageView) findViewById(R.id.img_product_notice);

		rlin_product_detail = (RelativeLayout) findViewById(R.id.rlin_product_detail);
		rlin_product_detail.setOnClickListener(this);
		img_product_updown_detail = (ImageView) findViewById(R.id.img_product_updown_detail);
		lin_product_detail = (LinearLayout) findViewById(R.id.lin_product_detail);
		tv_insurance_age = (TextView) findViewById(R.id.tv_insurance_age);
		tv_insurance_period = (TextView) findViewById(R.id.tv_insurance_period);
		tv_insurance_range = (TextView) findViewById(R.id.tv_insurance_range);
		tv_insurance_cost = (TextView) findViewById(R.id.tv_insurance_cost);
		tv_death_insurance = (TextView) findViewById(R.id.tv_death_insurance);
		tv_the_expiration_of_the_insurance = (TextView) findViewById(R.id.tv_the_expiration_of_the_insurance);
		tv_receiving_way = (TextView) findViewById(R.id.tv_receiving_way);
		tv_receiving_cost = (TextView) findViewById(R.id.tv_receiving_cost);
		tv_effective_time = (TextView) findViewById(R.id.tv_effective_time);
		tv_policy_form = (TextView) findViewById(R.id.tv_policy_form);
		tv_period_of_hesitation = (TextView) findViewById(R.id.tv_period_of_hesitation);
		rlin_product_question = (RelativeLayout) findViewById(R.id.rlin_product_question);
		rlin_product_question.setOnClickListener(this);
		img_product_updown_question = (ImageView) findViewById(R.id.img_product_updown_question);
		lin_product_question = (LinearLayout) findViewById(R.id.lin_product_question);

		tv_product_buy = (TextView) findViewById(R.id.tv_product_buy);
		tv_product_buy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id. Only views registered in findView reach this method.
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_phone:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Uri uri = Uri.parse("tel:4000000000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			break;
		case R.id.tv_product_cut:
			// An empty box is left unchanged. Otherwise the value drops by one unless it is
			// exactly 1, so pressing at 2 gives 1 and pressing at 1 keeps 1.
			if (!tv_product_number.getText().toString().equals("")) {
				if (Integer.parseInt(tv_product_number.getText().toString()) != 1) {
					tv_product_number
							.setText((Integer.parseInt(tv_product_number
									.getText().toString()) - 1) + "");
				}
			}
			break;
		case R.id.tv_product_add:
			if (!tv_product_number.getText().toString().equals("")) {
				// The step-up ceiling of 100 is fixed and does not follow number_max. With a limit
				// of 5, stepping from 5 gives 6, and the buy branch then rejects it.
				if (Integer.parseInt(tv_product_number.getText().toString()) != 100) {
					tv_product_number
							.setText((Integer.parseInt(tv_product_number
									.getText().toString()) + 1) + "");
				}
			} else {
				// From an empty box, the first press of the plus control sets the quantity to 1.
				tv_product_number.setText("1");
			}
			break;
		case R.id.rlin_product_notice:
			// Each header toggles its section between VISIBLE and GONE and swaps the arrow: the up
			// icon when open, the down icon when closed. The same pattern repeats for the detail
			// and question sections below.
			if (relin_product_notice.getVisibility() == View.VISIBLE) {
				relin_product_notice.setVisibility(View.GONE);
				img_product_updown_notice
						.setImageResource(R.drawable.icon_product_down);
			} else {
				relin_product_notice.setVisibility(View.VISIBLE);
				img_product_updown_notice
						.setImageResource(R.drawable.icon_product_up);
			}
			break;
		case R.id.rlin_product_detail:
			if (lin_product_detail.getVisibility() == View.VISIBLE) {
				lin_product_detail.setVisibility(View.GONE);
				img_product_updown_detail
						.setImageResource(R.drawable.icon_product_down);
			} else {
				lin_product_detail.setVisibility(View.VISIBLE);
				img_product_updown_detail
						.setImageResource(R.drawable.icon_product_up);
			}
			break;
		case R.id.rlin_product_question:
			if (lin_product_question.getVisibility() == View.VISIBLE) {
				lin_product_question.setVisibility(View.GONE);
				img_product_updown_question
						.setImageResource(R.drawable.icon_product_down);
			} else {
				lin_product_question.setVisibility(View.VISIBLE);
				img_product_updown_question
						.setImageResource(R.drawable.icon_product_up);
			}
			break;
		case R.id.tv_product_buy:
			// Checks run in order: the box must not be empty, the quantity must be at most
			// number_max, then the activation flag picks the target screen. Each failed check
			// shows a short toast instead.
			if (!tv_product_number.getText().toString().equals("")) {
				// Equal to the limit is allowed: with number_max 3, a quantity of 3 passes and 4
				// shows the maximum-quantity toast.
				if (Integer.parseInt(tv_product_number.getText().toString()) <= number_max) {
					if (preferences.getString("_ACTIVATE_STATUS", "").equals(
							"Y")) {
						// The bundle carries identity, title, unit price, quantity and period.
						// Title and period are read back from the views, so they are whatever the
						// response last set there.
						Bundle bundle = new Bundle();
						bundle.putString("identity", getIntent().getStringExtra(
								"identity"));
						bundle.putString("product_title", tv_product_title
								.getText().toString());
						bundle.putDouble("product_unit_price", unit_price);
						bundle.putInt("product_num", Integer
								.parseInt(tv_product_number.getText()
										.toString()));
						bundle.putString("product_period",
								tv_insurance_period.getText().toString());
						startActivityForResult(new Intent(
								RunProductDetailActivity.this,
								RunProductInformActivity.class).putExtras(bundle), 0);
					} else {
						// When the flag is not "Y", including when it was never stored (default
						// ""), the user is sent to the binding screen instead of the order screen.
						startActivityForResult(new Intent(RunProductDetailActivity.this, UserBidingActivity.class), 0);
					}
				} else {
					Toast.makeText(RunProductDetailActivity.this,
							"产品最大购买数量为" + number_max, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(RunProductDetailActivity.this, "请选择产品数量",
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens use request code 0, so result code 3 from either one closes this
		// activity and forwards 3 to its own caller. Any other result leaves the detail screen
		// open.
		if (requestCode == 0 && resultCode == 3) {
			setResult(3);
			finish();
		}
	}

}
