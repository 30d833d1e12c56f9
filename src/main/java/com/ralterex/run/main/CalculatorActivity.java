/*
 * Estimates a daily return from an amount and a step count. The step count comes from a seek bar
 * in units of 100, its rate is looked up in a list of section/value rules, and the amount times
 * that rate divided by 365 is shown. Rules are first copied from the application, and only if that
 * list is empty are they fetched over the network, with initRate called once they arrive. initRate
 * reruns on every seek bar change and every edit of the amount, reading list_rule, the seek bar
 * and both text fields each time.
 */
package com.ralterex.run.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.RunApplication;
import com.ralterex.run.util.PathMap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CalculatorActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView img_back;
	private TextView tv_title;
	private EditText tv_price;
	private TextView tv_calculator_step;
	private ImageView img_update;
	private SeekBar seekBar_step;
	private TextView tv_calculator_rate;
	private TextView tv_calculator_income;
	private RequestQueue mQueue;
	/**
	 * Holds rule maps with an integer section in steps and a string value as the rate;
	 * interpolation assumes ascending section order.
	 */
	private List<PathMap> list_rule = new ArrayList<PathMap>();
	/**
	 * Always prints two decimals with at least one integer digit, so 6.5 becomes 6.50.
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator);
		findView();
		if (list_rule.size() == 0) {
			getRateRule();
		} else {
			initRate();
		}
	}

	private void getRateRule() {
		// 调接口获取收益率规则
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://api.run.example/system/index.php/Client/MyCenterManage/getSetData/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						// Only status 200 adds the rules and redraws.
						if (result.getInt("status") == 200) {
							PathMap show_data = result
									.getPathMap("show_data");
							list_rule.addAll(show_data.getList("rate",
									PathMap.class));
							initRate();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		mQueue.add(stringRequest);
	}

	private void initRate() {
		// Setting the default amount here fires the text watcher, which runs initRate once more
		// with the new amount.
		if (tv_price.getText().toString().equals("")) {
			tv_price.setText("10000");
		}

		// Progress counts hundreds of steps, so progress 50 shows 5000.
		tv_calculator_step.setText(""
				+ (seekBar_step.getProgress() * 100));
		// Rules are checked in order: an exact section match uses its value, a count strictly
		// between this section and the next is interpolated, and a count above the last section
		// uses the last value; below the first section nothing matches and the rate label keeps
		// its previous text.
		for (int i = 0; i < list_rule.size(); i++) {
			if (seekBar_step.getProgress() * 100 == list_rule
					.get(i).getInt("section")) {

				tv_calculator_rate.setText(df.format(Double
						.parseDouble(list_rule.get(i).getString("value")))
						+ "%");
				break;
			}
			// 步数落在两个区间点之间时按比例插值
			if (i != list_rule.size() - 1
					&& seekBar_step.getProgress() * 100 > list_rule
							.get(i).getInt("section")
					&& seekBar_step.getProgress() * 100 < list_rule
							.get(i + 1).getInt("section")) {

				// Linear interpolation: with rules 0→5 and 10000→8 at 5000 steps,
				// (5000-0)/(10000-0)*(8-5)+5 = 6.5, shown as 6.50%.
				tv_calculator_rate
						.setText(df.format((Double
								.parseDouble(seekBar_step.getProgress()
										* 100
										- list_rule.get(i).getInt("section")
										+ ""))
								/ (list_rule.get(i + 1).getInt("section") - list_rule
										.get(i).getInt("section"))
								* (Double.parseDouble(list_rule.get(i + 1)
										.getString("value"))
										- Double.parseDouble(list_rule.get(i)
												.getString("value")))
								+ Double.parseDouble(list_rule.get(i)
										.getString("value")))
								+ "%");
				break;
			}
			if (seekBar_step.getProgress() * 100 > list_rule
					.get(list_rule.size() - 1).getInt("section")) {
				tv_calculator_rate.setText(df.format(Double
						.parseDouble(list_rule.get(list_rule.size() - 1)
								.getString("value")))
						+ "%");
				break;
			}
		}
		try {
			// The income reads the rate back from its label, so 10000 at 6.50% gives
			// 10000*6.50/365 = 178.08; a non-integer amount or non-numeric rate text throws
			// NumberFormatException, which leaves the income label unchanged.
			tv_calculator_income.setText(df.format(Double
					.parseDouble(Integer.parseInt(tv_price.getText().toString())
							* Double.parseDouble(tv_calculator_rate.getText()
									.toString().replace("%", "")) 
							/ 365.0 + "")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		mQueue = VolleyOnly.getInstance(this.getApplicationContext())
				.getRequestQueue();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("收益计算器");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_price = (EditText) findViewById(R.id.tv_price);
		// The default amount is set before the watcher is attached, so it does not trigger
		// initRate before the rules are loaded.
		tv_price.setText("10000");
		tv_price.addTextChangedListener(textWatcher);
		tv_calculator_step = (TextView) findViewById(R.id.tv_calculator_step);
		img_update = (ImageView) findViewById(R.id.img_update);
		img_update.setOnClickListener(this);
		seekBar_step = (SeekBar) findViewById(R.id.seekBar_step);
		seekBar_step.setOnSeekBarChangeListener(barChangeListener);
		tv_calculator_rate = (TextView) findViewById(R.id.tv_calculator_rate);
		tv_calculator_income = (TextView) findViewById(R.id.tv_calculator_income);
		RunApplication runApplication = new RunApplication();
		list_rule.addAll(runApplication.getListRule());
		// The amount starts read-only until the update icon is tapped.
		updatePrice(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_update:
			updatePrice(true);
			break;
		case R.id.img_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Enables or disables editing of the amount; when enabling, it focuses the field, moves the
	 * cursor to the end and toggles the soft keyboard.
	 */
	private void updatePrice(boolean editable) {
		tv_price.setEnabled(editable);
		tv_price.setFocusable(editable);
		tv_price.setFocusableInTouchMode(editable);
		if (editable) {
			tv_price.requestFocus();
			Editable ea = tv_price.getText();
			tv_price.setSelection(ea.length());
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
					0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An emptied amount shows zero rate and income instead of calling initRate, which
			// would refill it with 10000.
			if (!tv_price.getText().toString().equals("")) {
				initRate();
			} else {
				tv_calculator_rate.setText("0.00%");
				tv_calculator_income.setText("0.00");
			}
		}

	};

	private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Recomputes on every progress change, whether it comes from the user or from code.
			initRate();
		}
	};
}
