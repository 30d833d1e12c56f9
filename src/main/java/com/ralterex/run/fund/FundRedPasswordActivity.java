/*
 * Shows a password-protected fund red packet screen filled from the launching intent's extras, and
 * claims the packet once the typed text equals the password given in the "PWD" extra. findView
 * must run before initView, because initView reads the extras bundle and attaches the text watcher
 * to the field that findView looks up. The claim post sends the stored token, the identity and the
 * typed text; status 200 opens the detail screen, sets result code 1 and finishes, and any other
 * status shows the server's message. Tapping the rule row toggles the rule text and its arrow
 * icon.
 */
package com.ralterex.run.fund;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

public class FundRedPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private RequestQueue mQueue;
	private SharedPreferences preferences;
	private ImageLoader imageLoader;

	private ImageView img_back, img_fund_red_rule;
	private CircleImageView img_fund_logo;
	private TextView tv_title, tv_fund_red_title, tv_fund_red_rule,
			tv_fund_red_rule_look;
	private EditText edit_fund_red;

	private LinearLayout lin_fund_red_rule;
	/**
	 * Password from the "PWD" extra; it is both shown in the hint and compared with the typed
	 * text.
	 */
	private String PWD = "";
	/**
	 * Read from the "Identity" extra; it is sent as "identity" and passed on to the detail screen.
	 */
	private String Identity = "";
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_red_password);
		findView();
		initView();
	}

	private void initView() {
		Identity = bundle.getString("Identity");
		// Unlike the normal red packet screen, the title comes from the "Title" extra.
		tv_title.setText(bundle.getString("Title"));
		if (!bundle.getString("Logo").equals("")) {
			img_fund_logo.setImageUrl(bundle.getString("Logo"), imageLoader);
		}
		tv_fund_red_title.setText(bundle.getString("Name"));

		tv_fund_red_rule_look.setText(bundle.getString("Rule"));
		PWD = bundle.getString("PWD");
		// The hint shows the password itself after the prefix, so the user can copy it.
		edit_fund_red.setHint("输入：" + PWD);

		// Claim as soon as the typed text matches the password
		edit_fund_red.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The whole field is compared on every change; with PWD "abc", typing "a" and "ab"
				// sends nothing, and "abc" triggers the claim. Any later change that makes the
				// text equal PWD again posts again.
				if (edit_fund_red.getText().toString().equals(PWD)) {
					// This is where the claim is started; the shown code calls PostRed from no
					// other place.
					PostRed();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache());

		bundle = getIntent().getExtras();
		tv_title = (TextView) findViewById(R.id.tv_title);

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		img_fund_logo = (CircleImageView) findViewById(R.id.img_fund_logo);
		tv_fund_red_title = (TextView) findViewById(R.id.tv_fund_red_title);

		edit_fund_red = (EditText) findViewById(R.id.edit_fund_red);

		lin_fund_red_rule = (LinearLayout) findViewById(R.id.lin_fund_red_rule);
		lin_fund_red_rule.setOnClickListener(this);
		img_fund_red_rule = (ImageView) findViewById(R.id.img_fund_red_rule);
		tv_fund_red_rule = (TextView) findViewById(R.id.tv_fund_red_rule);
		tv_fund_red_rule_look = (TextView) findViewById(R.id.tv_fund_red_rule_look);

	}

	/*
	 * 领取红包
	 */
	private void PostRed() {
		// Paired with stopLoadAndHide, which both listeners call before anything else.
		startSubmit();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.sportsfund.example/system/index.php/Product/Capital/CapitalPost/alt/json",

		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.v("SUCCESS", response);
				stopLoadAndHide();
				PathMap map = new PathMap(response);
				// Only status 200 counts as success; for any other status the response's "message"
				// is shown and the user can keep typing.
				if (map.getInt("status") == 200) {
					// The detail screen receives the identity under the lowercase key "identity",
					// and the caller sees result code 1 after finish.
					startActivityForResult(new Intent(
							getApplicationContext(), FundRedDetailActivity.class)
							.putExtra("identity", Identity), 0);
					setResult(1);
					finish();
				} else {
					Toast.makeText(FundRedPasswordActivity.this,
							map.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An error only hides the progress state; the typed text stays in place.
				stopLoadAndHide();

			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("identity", Identity + "");
				// The typed text is read when the request builds its parameters, which after a
				// match is normally the password itself.
				map.put("pwd_key", edit_fund_red.getText().toString());

				return map;
			}

		};
		mQueue.add(stringRequest);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.lin_fund_red_rule:
			// Each tap flips the state: visible rule text is hidden with the bottom icon, hidden
			// text is shown with the top icon.
			if (tv_fund_red_rule_look.getVisibility() == View.VISIBLE) {
				img_fund_red_rule
						.setImageResource(R.drawable.icon_fund_red_rule_bottom);
				tv_fund_red_rule_look.setVisibility(View.GONE);
			} else {
				img_fund_red_rule
						.setImageResource(R.drawable.icon_fund_red_rule_top);
				tv_fund_red_rule_look.setVisibility(View.VISIBLE);
			}

			break;

		}

	}

}
