/*
 * Runs the surrender flow for one order: the user requests a verification code, types it, confirms
 * in a dialog, and the surrender is posted to the server. sendCode fills code and key_token from
 * the server reply, and checkCode refuses to go on while either is empty, so a code request must
 * succeed before confirming can work. The confirm dialog's wording and buttons depend on the
 * goto_ok extra. Policy sends the stored user token, the order identity, key_token and the typed
 * code. On status 200 a message dialog is shown, and closing it ends the screen with result 1.
 */
package com.ralterex.run.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.HashMap;
import java.util.Map;

public class UserPolicyConfirmActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Holds _USER_TOKEN, which both requests read when they send their parameters.
	 */
	private SharedPreferences preferences;
	
	private TextView tv_title,tv_user_phone,tv_user_sendcode,tv_user_ok;
	private ImageView img_back,img_phone;
	private EditText edit_checkcode;
	
	private RequestQueue mQueue;
	
	/**
	 * A new countdown is created after each successful code request and keeps the send button
	 * disabled until it finishes.
	 */
	private MyCount mc;
	
	/**
	 * Both come from intent extras: goto_ok selects the dialog case and endqitime is inserted into
	 * the "S" message.
	 */
	private String goto_ok="",endqitime="";
	private String identity="";//订单标识符
	private String contact_tel="";
	/**
	 * Stays empty until a code request succeeds, and each later success replaces it, so checkCode
	 * only accepts the most recent code.
	 */
	private String code="";
	private String key_token="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_policy_confirm);
		findView();
	}

	private void findView(){
		mQueue=VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences=Common.getSharedPreferences(getApplicationContext());
		
		identity=getIntent().getStringExtra("identity");
		goto_ok=getIntent().getStringExtra("goto_ok");
		endqitime=getIntent().getStringExtra("endqitime");
		contact_tel=getIntent().getStringExtra("contact_tel");
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("退保流程");
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		
		img_phone=(ImageView) findViewById(R.id.img_phone);
		img_phone.setVisibility(View.VISIBLE);
		img_phone.setOnClickListener(this);
		
		
		tv_user_phone=(TextView) findViewById(R.id.tv_user_phone);
		tv_user_phone.setText(contact_tel);
		tv_user_sendcode=(TextView) findViewById(R.id.tv_user_sendcode);
		tv_user_sendcode.setOnClickListener(this);
		edit_checkcode=(EditText) findViewById(R.id.edit_checkcode);
		tv_user_ok=(TextView) findViewById(R.id.tv_user_ok);
		tv_user_ok.setOnClickListener(this);
		
	}
	
	
	/**
	 * 退保确认对话框
	 */
	private void initReceiveDialog() {
		// Dialogs are only built while the activity is not finishing, because a window cannot be
		// shown for an activity that is going away.
		if (!isFinishing()) {
			// 创建对话框
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			// The dialog is shown before setContentView, so the custom layout replaces the content
			// the AlertDialog installs when it is shown.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_withdrawals);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and take input from the soft
			// keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			TextView tv_withdrawals_toast=(TextView) window.findViewById(R.id.tv_withdrawals_toast);
			
			TextView tv_withdrawals_cancel=(TextView) window.findViewById(R.id.tv_withdrawals_cancel);
			TextView tv_withdrawals_ok=(TextView) window.findViewById(R.id.tv_withdrawals_ok);
			
			// "N" hides the confirm button, so the dialog can only be cancelled. "U", "S" and "Y"
			// show it. Any other value keeps the layout's default text and visibility.
			if(goto_ok.equals("N")){//稍后生效
				tv_withdrawals_toast.setText("该订单明日凌晨生效，生效后方可申请退保");
				tv_withdrawals_ok.setVisibility(View.GONE);
            }else if(goto_ok.equals("U")){//10天犹豫期内,全额退
            	tv_withdrawals_toast.setText("亲，你正处于10天犹豫期内，全额退还保费");
            	tv_withdrawals_ok.setVisibility(View.VISIBLE);
            }else if(goto_ok.equals("S")){//退保需要扣除保单金额0.7%手续费
            	// endqitime appears twice in this message, both as the end of the fee period and
            	// as the start of the free period.
            	tv_withdrawals_toast.setText("亲，"+endqitime+"前退保需要扣除保单金额0.7%手续费，"+endqitime+"后退保费用为0");
            	tv_withdrawals_ok.setVisibility(View.VISIBLE);
			}else if(goto_ok.equals("Y")){//保险期限已满
				tv_withdrawals_toast.setText("期限已满，是否退保");
				tv_withdrawals_ok.setVisibility(View.VISIBLE);
			}
			
			tv_withdrawals_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
			tv_withdrawals_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes first, and then Policy posts the surrender.
					dialog.dismiss();
					Policy();
				}
			});

		}

	}
	
	
	/**
	 * Shows the server's message after a successful surrender.
	 */
	private void initToastDialog(String toast){
		if (!isFinishing()) {
			// 创建对话框
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_tixian);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			
			TextView tv_tixian_toast=(TextView) window.findViewById(R.id.tv_tixian_toast);
			TextView tv_tixian_ok=(TextView) window.findViewById(R.id.tv_tixian_ok);
			tv_tixian_toast.setText(toast);
			tv_tixian_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// Putting the finish logic on dismissal rather than on the OK button means every way
			// of closing, including back or a touch outside, returns result 1 and finishes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					setResult(1);
					finish();
				}
			});

		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_phone:
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call.
			Uri uri = Uri.parse("tel:4000000000");
			Intent it = new Intent(Intent.ACTION_DIAL, uri); 
			startActivity(it);
			break;
		case R.id.tv_user_ok:
			// The confirm dialog appears only after the typed code matches the stored one.
			if(checkCode()){
				initReceiveDialog();
			}
			break;
		case R.id.tv_user_sendcode:
			sendCode();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 提交退保
	 */
	private void Policy() {
		
		// Shows the loading state, which both Volley callbacks clear with stopLoadAndHide.
		startSubmit();
		
		StringRequest stringRequest=new StringRequest(Method.POST, "https://api.policyapp.example/system/index.php/Client/MyCenterManage/gooutMoeny/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						stopLoadAndHide();
						PathMap pathMap=new PathMap(response);
						// Only status 200 leads to the closing dialog. Any other status shows the
						// message as a toast and leaves the screen open so the user can retry.
						if(pathMap.getInt("status")==200){
							initToastDialog(pathMap.getString("message"));
						}else {
							Toast.makeText(UserPolicyConfirmActivity.this, pathMap.getString("message"),Toast.LENGTH_SHORT).show();
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoadAndHide();
						Toast.makeText(UserPolicyConfirmActivity.this, "请检查网络是否连接",Toast.LENGTH_SHORT).show();
						// Re-attaches the send-code listener, so the user can request a fresh code
						// after a network error.
						tv_user_sendcode.setOnClickListener(UserPolicyConfirmActivity.this);
					}
				}){

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map=new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				map.put("identity", identity);
				map.put("key_token", key_token);
				map.put("checkcode", edit_checkcode.getText().toString());
				return map;
			}
		
		};
		
		mQueue.add(stringRequest);
		
	}
	
	
	/**
	 * Updates the send button's label once a second while the button is disabled. For example,
	 * 59400 ms remaining gives 59400 / 1000 = 59, shown as "59S".
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tv_user_sendcode.setText(millisUntilFinished / 1000 + "S");
		}

		@Override
		public void onFinish() {
			// Restores the label and re-enables requesting a new code.
			tv_user_sendcode.setText("获取验证码");
			tv_user_sendcode.setOnClickListener(UserPolicyConfirmActivity.this);
		}
	}
	
	private boolean checkCode(){
		boolean isTrue=false;
		// Checks run in order: a code and key must have been received, then the input must be
		// non-empty, then it must equal the received code exactly, case included.
		if(code.equals("")||key_token.equals("")){
			Toast.makeText(this, "请重新发送验证码", Toast.LENGTH_SHORT).show();
		}else if(edit_checkcode.getText().toString().equals("")){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else if(!edit_checkcode.getText().toString().equals(code)){
			Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
		}else{
			isTrue=true;
		}
		return isTrue;
	}
	
	/**
	 * 发送验证码
	 */
	private void sendCode(){
		
		// Uses startLoading here, while Policy uses startSubmit. Both are cleared in the
		// callbacks.
		startLoading();

		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.policyapp.example/system/index.php/Client/MyCenterManage/gooutsend/alt/json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						stopLoadAndHide();
						
						PathMap pathMap = new PathMap(response);
						// The server's message is shown as a toast whatever the status.
						Toast.makeText(UserPolicyConfirmActivity.this,
								pathMap.getString("message"), Toast.LENGTH_SHORT)
								.show();

						if (pathMap.getInt("status") == 200) {
							// If the status is 200 but show_data is absent, nothing is stored and
							// the button keeps its listener, so tapping again sends another
							// request.
							if (pathMap.get("show_data") != null) {
								PathMap pathMap_data = pathMap.getPathMap("show_data");
								
								code = pathMap_data.getString("code");
								key_token=pathMap_data.getString("key_token");
								 
								// 60000 ms with 1000 ms ticks gives a 60-second lockout. Removing
								// the listener makes taps do nothing until onFinish re-attaches
								// it.
								mc = new MyCount(60000, 1000);
								mc.start();
								tv_user_sendcode.setOnClickListener(null);

							}
						}else{
							// A non-200 reply leaves code and key_token unchanged and keeps the
							// send button active.
							tv_user_sendcode.setOnClickListener(UserPolicyConfirmActivity.this);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						stopLoadAndHide();
						Toast.makeText(UserPolicyConfirmActivity.this, "请检查网络是否连接",Toast.LENGTH_SHORT).show();
						tv_user_sendcode.setOnClickListener(UserPolicyConfirmActivity.this);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {// post请求的参数传递
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				// The order identity is sent under a different key name than the one Policy uses
				// for it.
				map.put("orderdd_identity",identity);
				return map;
			}

		};
		mQueue.add(stringRequest);
		
	
	}

}
