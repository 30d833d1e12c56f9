/*
 * Shows the signed-in user's account centre. onCreate binds the views and then issues one GET for
 * the centre data, with the stored token in the path. A 200 response fills the totals, the product
 * link, the step count and the user header. A 250 response offers a login dialog instead. Clicks
 * route to other screens, and those started with request code 0 report back through
 * onActivityResult, where result 2 closes this screen too and result 1 reloads the data.
 * activity_money_url is the one value that flows from the response handler into the click handler.
 */
package com.ralterex.run.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.ralterex.run.happy.CosmicListActivity;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.login.NoticeListActivity;
import com.ralterex.run.login.PersonListActivity;
import com.ralterex.run.main.WealthDetailListActivity;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.RoundBitmapCache;

public class UserCenterActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Shared Volley queue, assigned in findView and reused both for the info request and for
	 * loading the head image.
	 */
	private RequestQueue mQueue;
	/**
	 * Source of the user token and the activation flag, both read fresh at each request or click.
	 */
	private SharedPreferences preferences;
	private TextView tv_title, tv_user_nickname, tv_user_id, tv_user_total, tv_user_product,
			tv_user_step;
	private ImageView img_back, img_message;
	private CircleImageView img_user_head;
	private LinearLayout lin_user_withdrawals, lin_user_policy,
			lin_user_total, lin_user_product, lin_user_step,lin_user_universe,
			lin_user_invitation, lin_user_dabuba, lin_user_opinion,
			lin_user;

	/**
	 * Stays empty until a 200 response carries show_data, so tapping the product row earlier opens
	 * the web screen with an empty url.
	 */
	private String activity_money_url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_person);
		// findView must come first because it assigns mQueue and preferences, which getUserDetail
		// dereferences immediately.
		findView();
		getUserDetail();
	}

	/**
	 * Loads the centre data asynchronously and is run again whenever a child screen returns result
	 * 1, so all field updates happen in the callback.
	 */
	private void getUserDetail() {
		startLoading();
		// The token is read at call time and appended to the path, so a reload after login uses
		// the new token; with none stored an empty segment is appended.
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://api.stepapp.example/"
						+ "system/index.php/Client/MyCenterManage/MyCenterInfo/alt/json/token/"
						+ preferences.getString("_USER_TOKEN", ""),
				new Response.Listener<String>() {
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap result = new PathMap(response);
						// Only 200 and 250 are acted on; any other status just hides the loading
						// indicator and leaves the previous values on screen.
						if (result.getInt("status") == 200) {
							if (result.get("show_data") != null) {
								PathMap show_data = result.getPathMap("show_data");
								tv_user_total.setText(show_data.getString("all_account_value"));
								tv_user_product.setText(show_data.getString("activity_money"));
								activity_money_url=show_data.getString("activity_money_url");
								// A missing step total shows as "0" instead of leaving the text
								// null.
								tv_user_step.setText(show_data.getString("allnum")!=null?show_data.getString("allnum"):"0");
								if(show_data.get("userinfo")!=null){
									PathMap userinfo=show_data.getPathMap("userinfo");
									// Fallback images are set before the URL so an absent or
									// failing head_portrait still shows the placeholder.
									img_user_head.setDefaultImageResId(R.drawable.icon_person_head);
					                img_user_head.setErrorImageResId(R.drawable.icon_person_head);
					                // A fresh loader is built on each response over the shared
					                // queue.
					                ImageLoader imageLoader = new ImageLoader(mQueue, new RoundBitmapCache());
					                img_user_head.setImageUrl(userinfo.getString("head_portrait"), imageLoader);
									tv_user_nickname.setText(userinfo.getString("fullname"));
									tv_user_id.setText("ID:" + userinfo.getString("identity"));
								}
							}
						} else if (result.getInt("status") == 250) {
							// The server's message becomes the dialog text; the dialog's confirm
							// button leads to the login screen.
							initLoginDialog(result.getString("message"));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// On a network error only a toast is shown and no retry is made; fields
						// keep whatever they held.
						stopLoadAndHide();
						Toast.makeText(UserCenterActivity.this, "请检查网络是否连接",
								Toast.LENGTH_SHORT).show();

					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * Shows a custom login prompt and does nothing when the activity is already finishing, since a
	 * dialog cannot be attached to a closing window.
	 */
	private void initLoginDialog(String login) {
		if(!UserCenterActivity.this.isFinishing()){
			final AlertDialog dialog = new AlertDialog.Builder(UserCenterActivity.this).create();
			dialog.setCanceledOnTouchOutside(true);
			// The custom layout is installed on the window after show(), replacing the builder's
			// default content.
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER); 
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and the soft keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_login_toast=(TextView)window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(login);
			TextView tv_login_cancel=(TextView)window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok=(TextView)window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Started with request code 0, so a successful login returning result 1
					// triggers getUserDetail through onActivityResult.
					startActivityForResult(new Intent(getApplicationContext(),
							UserLoginActivity.class), 0);
				}
			});
		}
	}

	/**
	 * Resolves shared services and views and registers this activity as click listener for every
	 * clickable row; the count rows only display values set later.
	 */
	private void findView() {
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_message = (ImageView) findViewById(R.id.img_message);
		img_message.setVisibility(View.VISIBLE);
		img_message.setOnClickListener(this);
		lin_user = (LinearLayout) findViewById(R.id.lin_user);
		lin_user.setOnClickListener(this);
		img_user_head = (CircleImageView) findViewById(R.id.img_user_head);
		tv_user_nickname = (TextView) findViewById(R.id.tv_user_nickname);
		tv_user_id = (TextView) findViewById(R.id.tv_user_id);
		lin_user_withdrawals = (LinearLayout) findViewById(R.id.lin_user_withdrawals);
		lin_user_withdrawals.setOnClickListener(this);
		lin_user_policy = (LinearLayout) findViewById(R.id.lin_user_policy);
		lin_user_policy.setOnClickListener(this);
		lin_user_total = (LinearLayout) findViewById(R.id.lin_user_total);
		lin_user_total.setOnClickListener(this);
		tv_user_total = (TextView) findViewById(R.id.tv_user_total);
		lin_user_product = (LinearLayout) findViewById(R.id.lin_user_product);
		lin_user_product.setOnClickListener(this);
		tv_user_product = (TextView) findViewById(R.id.tv_user_product);
		lin_user_step = (LinearLayout) findViewById(R.id.lin_user_step);
		lin_user_step.setOnClickListener(this);
		tv_user_step = (TextView) findViewById(R.id.tv_user_step);
		lin_user_universe = (LinearLayout) findViewById(R.id.lin_user_universe);
		lin_user_universe.setOnClickListener(this);
		lin_user_invitation = (LinearLayout) findViewById(R.id.lin_user_invitation);
		lin_user_invitation.setOnClickListener(this);
		lin_user_dabuba = (LinearLayout) findViewById(R.id.lin_user_dabuba);
		lin_user_dabuba.setOnClickListener(this);
		lin_user_opinion = (LinearLayout) findViewById(R.id.lin_user_opinion);
		lin_user_opinion.setOnClickListener(this);
	}

	/**
	 * Single dispatch for all registered views; screens started with startActivity never report
	 * back, while those started for result use code 0.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_message:
			startActivityForResult(new Intent(getApplicationContext(),
					NoticeListActivity.class), 0);
			break;
		case R.id.lin_user:
			startActivityForResult(new Intent(getApplicationContext(),
					PersonListActivity.class), 0);
			break;
		case R.id.lin_user_total:
			startActivity(new Intent(getApplicationContext(),WealthDetailListActivity.class));
			break;
		case R.id.lin_user_product:
			final Bundle bundle_product = new Bundle();
			bundle_product.putString("title", "活动产品");
			bundle_product.putString("url", activity_money_url);
			startActivity(new Intent(getApplicationContext(),
					CommonWebActivity.class).putExtras(bundle_product));
			break;
		case R.id.lin_user_step:
			startActivity(new Intent(getApplicationContext(),
					UserStepActivity.class));
			break;
		case R.id.lin_user_withdrawals:
			// An activation flag of exactly "Y" opens withdrawals; a missing or other value opens
			// the binding screen instead.
			if(preferences.getString("_ACTIVATE_STATUS", "").equals("Y")){
				startActivityForResult(
						new Intent(getApplicationContext(),
								UserWithdrawalsActivity.class), 0);
			}else{
				startActivityForResult(
						new Intent(getApplicationContext(),
								UserBidingActivity.class), 0);
			}
			break;
		case R.id.lin_user_policy:
			startActivityForResult(new Intent(getApplicationContext(),
					UserPolicyActivity.class), 0);
			break;
		case R.id.lin_user_invitation:
			startActivity(new Intent(getApplicationContext(),
					InvitationWebActivity.class));
			break;
		case R.id.lin_user_dabuba:
			final Bundle bundle_dabuba = new Bundle();
			bundle_dabuba.putString("title", "大步吧");
			// The link is rebuilt on each click so it carries the current token.
			bundle_dabuba.putString("url", "https://www.stepapp.example/"
					+ "system/web.php/Dabuba/Index/index/token/"
					+ preferences.getString("_USER_TOKEN", ""));
			startActivity(new Intent(getApplicationContext(),
					CommonWebActivity.class).putExtras(bundle_dabuba));
			break;
		case R.id.lin_user_universe:
			startActivity(new Intent(getApplicationContext(),
					CosmicListActivity.class));
			break;
		case R.id.lin_user_opinion:
			startActivityForResult(new Intent(getApplicationContext(),
					UserOpinionActivity.class), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Result 2 from any child started with code 0 is passed up by finishing with 2, so a chain of
	 * screens can close together; result 1 only refreshes this screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 2) {
			setResult(2);
			finish();
		} else if (requestCode == 0 && resultCode == 1) {
			getUserDetail();
		}
	}

}
