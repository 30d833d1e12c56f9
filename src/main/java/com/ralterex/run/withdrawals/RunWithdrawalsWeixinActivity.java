/*
 * Lets a user with a bound weixin account enter an amount and submit a withdrawal to it. The
 * account's openid, nickname and head image URL arrive as intent extras from the method selection
 * screen, and the head image is loaded through Volley. Submitting checks for an openid and a
 * non-blank amount, then posts the token, price and openid. On status 200 the server's message is
 * shown in a dialog. Dismissing that dialog sets result 1 and finishes, which the selection screen
 * turns into closing itself too.
 */
package com.ralterex.run.withdrawals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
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

public class RunWithdrawalsWeixinActivity extends BaseActivity implements
		View.OnClickListener
{
	private RequestQueue mQueue;
	private SharedPreferences preferences;
	private TextView tv_title;
	private ImageView img_back;

	private CircleImageView img_weixin_head;
	private TextView tv_weixin_username;
	private EditText tv_withdrawals_weixin_price;
	private TextView tv_withdrawals_weixin_ok;
	/**
	 * Empty until findView reads the extra; getStringExtra yields null when it is missing, which
	 * checkSubMit treats the same as empty.
	 */
	private String openid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_weixin);
		findView();
	}

	private void findView()
	{
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("转出到微信");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_weixin_head = (CircleImageView) findViewById(R.id.img_weixin_head);
		tv_weixin_username = (TextView) findViewById(R.id.tv_weixin_username);
		tv_withdrawals_weixin_price = (EditText) findViewById(R.id.tv_withdrawals_weixin_price);

		tv_withdrawals_weixin_ok = (TextView) findViewById(R.id.tv_withdrawals_weixin_ok);
		tv_withdrawals_weixin_ok.setOnClickListener(this);

		openid = getIntent().getStringExtra("openid");
		// The default resource shows while the image loads, and the error resource shows if the
		// URL fails.
		img_weixin_head.setDefaultImageResId(R.drawable.icon_person_head);
		img_weixin_head.setErrorImageResId(R.drawable.icon_person_head);
		ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
		img_weixin_head.setImageUrl(getIntent().getStringExtra("headimgurl"),
				imageLoader);
		tv_weixin_username.setText(getIntent().getStringExtra("nickname"));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_withdrawals_weixin_ok:
			// Only a tap that passes checkSubMit sends a request, and each passing tap sends a new
			// one.
			if (checkSubMit())
			{
				subMitWithdrawals();
			}
			break;
		default:
			break;
		}
	}

	private boolean checkSubMit()
	{
		boolean flag = false;
		// Checks run in order and only the first failure is toasted; the amount check only rejects
		// blank or whitespace-only input.
		if (openid == null || openid.equals(""))
		{
			Toast.makeText(RunWithdrawalsWeixinActivity.this, "请重新进入！",
					Toast.LENGTH_SHORT).show();
		} else if (tv_withdrawals_weixin_price.getText().toString().trim()
				.equals(""))
		{
			Toast.makeText(RunWithdrawalsWeixinActivity.this, "请输入提现金额",
					Toast.LENGTH_SHORT).show();
		} else
		{
			flag = true;
		}

		return flag;
	}

	private void subMitWithdrawals()
	{
		// startSubmit is used here rather than startLoading; both callbacks end with
		// stopLoadAndHide.
		startSubmit();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.mall.example/system/index.php/ShoppingMall/BlankExpend/AddWeixinExpend/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json)
					{
						stopLoadAndHide();
						PathMap response = new PathMap(json);
						if (response.getInt("status") == 200)
						{
							// On success the server's message goes into the dialog instead of a
							// toast, and closing that dialog ends the screen.
							initReceiveDialog(response.getString("message"));
						} else
						{
							Toast.makeText(RunWithdrawalsWeixinActivity.this,
									response.getString("message"),
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						stopLoadAndHide();
						Toast.makeText(RunWithdrawalsWeixinActivity.this,
								"请检查网络是否连接", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> paramsMap = new HashMap<String, String>();

				paramsMap.put("token",
						preferences.getString("_USER_TOKEN", ""));
				// The price is sent as typed, untrimmed, and is read from the field when Volley
				// builds the body.
				paramsMap.put("price", tv_withdrawals_weixin_price.getText()
						.toString());
				paramsMap.put("openid", openid);

				return paramsMap;
			}

		};

		mQueue.add(stringRequest);
	}

	private void initReceiveDialog(final String message)
	{
		// Skipped when the activity is already finishing, since the response can arrive after the
		// user has left; in that case no result is set here.
		if (!isFinishing())
		{
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			// show is called first so the dialog's own content exists before setContentView
			// replaces it with dialog_tixian.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_tixian);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and bring up the soft
			// keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			TextView tv_tixian_toast = (TextView) window
					.findViewById(R.id.tv_tixian_toast);
			TextView tv_tixian_ok = (TextView) window
					.findViewById(R.id.tv_tixian_ok);
			tv_tixian_toast.setText(message);
			tv_tixian_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			// Every way of closing the dialog, whether the button, an outside touch or back, ends
			// in dismiss, so result 1 is always set before the activity finishes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					RunWithdrawalsWeixinActivity.this.setResult(1);
					RunWithdrawalsWeixinActivity.this.finish();
				}
			});
		}
	}
}
