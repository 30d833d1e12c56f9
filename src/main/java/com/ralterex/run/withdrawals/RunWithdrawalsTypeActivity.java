/*
 * Runs a withdrawal screen with two forms on a ViewPager: page 0 sends a "zfb" request from a
 * typed account, and page 1 sends a "blank" request for a bank picked from a list. onCreate binds
 * the title bar and tab buttons, builds both pages, then loads the user's saved banks, card
 * numbers and accounts over HTTP into paired lists: PathMap records and the strings shown in
 * pickers. Bottom picker dialogs fill the form fields from those lists, and the OK buttons
 * validate a form before posting it with the stored token. After a success dialog is dismissed,
 * the activity finishes with result 1; a server "login required" reply offers a login screen, and
 * returning from it with result 1 reloads the lists.
 */
package com.ralterex.run.withdrawals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.main.MainViewPager;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.PickerView;
import com.ralterex.run.util.PickerView.onSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现
 */
public class RunWithdrawalsTypeActivity extends BaseActivity implements OnClickListener {

	/**
	 * Created in findView, so findView must run before getBankList and withdrawalsNow read the
	 * token from it.
	 */
	private SharedPreferences preferences;
	
	private ImageView img_back;
	
	private TextView tv_title;
	
	private TextView tv_withdrawals_type_1;
	
	private TextView tv_withdrawals_type_2;
	
	private ViewPager viewPager;
	
	private View view_tab_1;
	
	private EditText tv_withdrawals_tab_2_zhifubaoid_1;
	
	private EditText tv_withdrawals_tab_2_zhifubaoid_2;
	
	private EditText tv_withdrawals_tab_2_price;
	
	private View view_tab_2;
	
	private TextView tv_withdrawals_tab_1_bank;
	
	private EditText tv_withdrawals_tab_1_bankusername;
	
	private EditText tv_withdrawals_tab_1_bankid;
	
	private EditText tv_withdrawals_tab_1_price;
	
	private ImageView img_withdrawals_tab_1_bankid;
	
	private ImageView img_withdrawals_tab_2_zhifubaoid_1;
	
	private TextView tv_withdrawals_tab_2_ok;
	
	private TextView tv_withdrawals_tab_1_ok;
	
	/**
	 * Pages for the adapter in display order: index 0 is view_tab_1 and index 1 is view_tab_2.
	 */
	private List<View> lists = new ArrayList<View>();
	
	private MainViewPager mainViewPager;
	
	/**
	 * One HttpKit instance is kept for the list request and a separate one for the withdrawal
	 * post.
	 */
	private HttpKit httpKit_bank = HttpKit.create();
	
	/**
	 * Raw bank records from "blank_list". list_bank_str holds their "blankname" values in the same
	 * order, so a picked name can be mapped back to its record.
	 */
	private List<PathMap> list_bank = new ArrayList<PathMap>();
	
	private List<String> list_bank_str = new ArrayList<String>();
	
	/**
	 * Saved card-number records from "bank", paired with list_bank_id_str, which holds each
	 * record's "value".
	 */
	private List<PathMap> list_bank_id = new ArrayList<PathMap>();
	
	private List<String> list_bank_id_str = new ArrayList<String>();
	
	/**
	 * Saved account records from "zfb", paired with list_bank_zhifubao_str, which holds each
	 * record's "value".
	 */
	private List<PathMap> list_bank_zhifubao = new ArrayList<PathMap>();
	
	private List<String> list_bank_zhifubao_str = new ArrayList<String>();
	
	/**
	 * Set only when a bank is chosen in initBankDialog. While it is still empty,
	 * checkwithdrawals(1) blocks the bank form.
	 */
	private String bank_id = "";
	
	private String bank_name = "";
	
	private LinearLayout lin_bank_type;
	
	private HttpKit httpKit_withdrawals = HttpKit.create();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_type);
		
		findView();
		
		initViewPager();
		
		getBankList();
	}

	/**
	 * Fetches the saved banks, card numbers and accounts. Each list is appended to with addAll and
	 * is not cleared first, so a second call adds to what an earlier call loaded.
	 */
	private void getBankList(){
		PathMap map = new PathMap();
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		
		httpKit_bank.get(this, "/ShoppingMall/BlankExpend/getAccountsHistory/alt/json", map, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				// When "show_data" is missing, nothing is loaded and both history icons keep their
				// layout visibility.
				if (result.get("show_data")!=null) {
					final PathMap show_data = result.getPathMap("show_data");
					
					list_bank.addAll(show_data.getList("blank_list", PathMap.class));
					for (int i = 0; i < list_bank.size(); i++) {
						list_bank_str.add(list_bank.get(i).getString("blankname"));
					}
					
					list_bank_id.addAll(show_data.getList("bank", PathMap.class));
					for (int i = 0; i < list_bank_id.size(); i++) {
						list_bank_id_str.add(list_bank_id.get(i).getString("value"));
					}
					// Shows the card-number picker icon only if at least one saved card came back.
					// INVISIBLE keeps the icon's space, so the layout does not shift.
					if (list_bank_id.size() != 0) {
						img_withdrawals_tab_1_bankid.setVisibility(View.VISIBLE);
					}else {
						img_withdrawals_tab_1_bankid.setVisibility(View.INVISIBLE);
					}
					
					list_bank_zhifubao.addAll(show_data.getList("zfb", PathMap.class));
					for (int i = 0; i < list_bank_zhifubao.size(); i++) {
						list_bank_zhifubao_str.add(list_bank_zhifubao.get(i).getString("value"));
					}
					if (list_bank_zhifubao.size() != 0) {
						img_withdrawals_tab_2_zhifubaoid_1.setVisibility(View.VISIBLE);
					} else {
						img_withdrawals_tab_2_zhifubaoid_1.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			@Override
			public void fail(HttpError result) {
				// Only a "210" status has a body that is parsed, and then only its "status" field
				// is checked. For any other status the map is empty, getInt returns the default 0,
				// and a toast shows. For example, "210" with body status 250 opens the login
				// dialog with the body's message.
				PathMap fail = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if (fail.getInt("status", 0) == 250) {
					initLoginDialog(fail.getString("message"));
				}else {
					Toast.makeText(RunWithdrawalsTypeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Shows a centred prompt holding the server message. Cancel only closes it; OK closes it and
	 * opens UserLoginActivity with request code 0, which onActivityResult checks for.
	 */
	private void initLoginDialog(String login){
		// Showing a dialog on a finishing activity could fail because its window is going away, so
		// the dialog is skipped in that case.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
			// The dialog is shown before its window is changed, because the content view and
			// layout are set on the window that exists after show().
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and input-method input.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_login_toast = (TextView)window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(login);
			TextView tv_login_cancel = (TextView)window.findViewById(R.id.tv_login_cancel);
			tv_login_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tv_login_ok = (TextView)window.findViewById(R.id.tv_login_ok);
			tv_login_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
				}
			});
		}
	}
	
	private void findView(){
		preferences = Common.getSharedPreferences(getApplicationContext());
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("提现");
		img_back = (ImageView)findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		
		tv_withdrawals_type_1 = (TextView)findViewById(R.id.tv_withdrawals_type_1);
		tv_withdrawals_type_1.setOnClickListener(this);
		tv_withdrawals_type_2 = (TextView)findViewById(R.id.tv_withdrawals_type_2);
		tv_withdrawals_type_2.setOnClickListener(this);
		
		// Marks the first tab button as selected so the buttons match page 0, which the pager
		// shows first.
		btnTop(1);
	}
	
	private void initViewPager(){
		// The names are swapped here: view_tab_1 comes from the tab_2 layout and holds the account
		// form, and view_tab_2 comes from the tab_1 layout and holds the bank form.
		view_tab_1 = getLayoutInflater().inflate(R.layout.activity_withdrawals_tab_2, null);
		tv_withdrawals_tab_2_zhifubaoid_1 = (EditText)view_tab_1.findViewById(R.id.tv_withdrawals_tab_2_zhifubaoid_1);
		tv_withdrawals_tab_2_zhifubaoid_2 = (EditText)view_tab_1.findViewById(R.id.tv_withdrawals_tab_2_zhifubaoid_2);
		img_withdrawals_tab_2_zhifubaoid_1 = (ImageView)view_tab_1.findViewById(R.id.img_withdrawals_tab_2_zhifubaoid_1);
		img_withdrawals_tab_2_zhifubaoid_1.setOnClickListener(this);
		tv_withdrawals_tab_2_price = (EditText)view_tab_1.findViewById(R.id.tv_withdrawals_tab_2_price);
		
		tv_withdrawals_tab_2_ok = (TextView)view_tab_1.findViewById(R.id.tv_withdrawals_tab_2_ok);
		tv_withdrawals_tab_2_ok.setOnClickListener(this);
		
		view_tab_2 = getLayoutInflater().inflate(R.layout.activity_withdrawals_tab_1, null);
		tv_withdrawals_tab_1_bank = (TextView)view_tab_2.findViewById(R.id.tv_withdrawals_tab_1_bank);
		lin_bank_type = (LinearLayout)view_tab_2.findViewById(R.id.lin_bank_type);
		lin_bank_type.setOnClickListener(this);
		tv_withdrawals_tab_1_bankusername = (EditText)view_tab_2.findViewById(R.id.tv_withdrawals_tab_1_bankusername);
		tv_withdrawals_tab_1_bankid = (EditText)view_tab_2.findViewById(R.id.tv_withdrawals_tab_1_bankid);
		tv_withdrawals_tab_1_price = (EditText)view_tab_2.findViewById(R.id.tv_withdrawals_tab_1_price);
		
		img_withdrawals_tab_1_bankid = (ImageView)view_tab_2.findViewById(R.id.img_withdrawals_tab_1_bankid);
		img_withdrawals_tab_1_bankid.setOnClickListener(this);
		
		tv_withdrawals_tab_1_ok = (TextView)view_tab_2.findViewById(R.id.tv_withdrawals_tab_1_ok);
		tv_withdrawals_tab_1_ok.setOnClickListener(this);
		
		lists.add(view_tab_1);
		lists.add(view_tab_2);
		
		mainViewPager = new MainViewPager(lists);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		viewPager.setAdapter(mainViewPager);
		
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Pages are numbered from 0 but btnTop counts from 1, so page 0 highlights button
				// 1.
				btnTop(position+1);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		// Both the highlight and the page change are set here. setCurrentItem also starts
		// onPageSelected, which calls btnTop again with the same value.
		case R.id.tv_withdrawals_type_1:
			btnTop(1);
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_withdrawals_type_2:
			btnTop(2);
			viewPager.setCurrentItem(1);
			break;
		case R.id.lin_bank_type:
			// The bank picker opens only once banks have loaded; if the list is empty, the tap
			// does nothing and no message is shown.
			if (list_bank_str.size() != 0) {
				initBankDialog();
			}
			break;
		case R.id.img_withdrawals_tab_1_bankid:
			if (list_bank_id_str.size() != 0) {
				initBankIdDialog();
			} else {
				Toast.makeText(this, "没有找到提现银行卡号记录！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.img_withdrawals_tab_2_zhifubaoid_1:
			if (list_bank_zhifubao_str.size() != 0) {
				initZhifubaoDialog();
			} else {
				Toast.makeText(this, "没有找到提现支付宝记录！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_withdrawals_tab_1_ok:
			checkwithdrawals(1);
			break;
		case R.id.tv_withdrawals_tab_2_ok:
			checkwithdrawals(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks each field in turn and shows a toast for the first one that fails, so only one
	 * message appears per tap. Text is trimmed only for these emptiness and match checks.
	 */
	private void checkwithdrawals(int type){
		switch (type) {
		case 1:
			// The bank is checked through bank_id, not through the label text, so the label alone
			// cannot pass this check.
			if (bank_id.equals("")) {
				Toast.makeText(this, "请选择银行卡", Toast.LENGTH_SHORT).show();
			}else if (tv_withdrawals_tab_1_bankusername.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入持卡人", Toast.LENGTH_SHORT).show();
			}else if (tv_withdrawals_tab_1_bankid.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入提现卡号", Toast.LENGTH_SHORT).show();
			}else if (tv_withdrawals_tab_1_price.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			}else {
				withdrawalsNow(1);
			}
			break;
		case 2:
			if (tv_withdrawals_tab_2_zhifubaoid_1.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入支付宝账户", Toast.LENGTH_SHORT).show();
			}else if (tv_withdrawals_tab_2_zhifubaoid_2.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请确认支付宝账户", Toast.LENGTH_SHORT).show();
			}else if (!tv_withdrawals_tab_2_zhifubaoid_1.getText().toString().trim().equals(tv_withdrawals_tab_2_zhifubaoid_2.getText().toString().trim())) {
				Toast.makeText(this, "两次账号输入不一致", Toast.LENGTH_SHORT).show();
			}else if (tv_withdrawals_tab_2_price.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			}else {
				withdrawalsNow(2);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the request from the form given by type and posts it. Field values are sent as typed,
	 * without the trimming used in checkwithdrawals.
	 */
	private void withdrawalsNow(int type){
		
		PathMap map = new PathMap();
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		switch (type) {
		case 1:
			map.put("price", tv_withdrawals_tab_1_price.getText().toString());
			map.put("rename", tv_withdrawals_tab_1_bankusername.getText().toString());
			map.put("type", "blank");
			// bank_name and bank_id come from the list record chosen in initBankDialog, not from
			// text the user typed.
			map.put("blank_title", bank_name);
			map.put("client_blank_identity", bank_id);
			map.put("blank_num", tv_withdrawals_tab_1_bankid.getText().toString());
			break;
		case 2:
			map.put("price", tv_withdrawals_tab_2_price.getText().toString());
			map.put("type", "zfb");
			// For "zfb" the account goes under the key "blank_title", taken from the confirmation
			// field; the checks have already required it to equal the first field.
			map.put("blank_title", tv_withdrawals_tab_2_zhifubaoid_2.getText().toString());
			break;

		default:
			break;
		}
		
		httpKit_withdrawals.post(this, "/ShoppingMall/BlankExpend/addBlankExpend/alt/json", map, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				// Any success response leads to the result dialog, whose dismissal finishes the
				// activity.
				initReceiveDialog(result.getString("message"));
			}
			
			@Override
			public void fail(HttpError result) {
				Toast.makeText(RunWithdrawalsTypeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * First resets both buttons to the unselected red text and unselected shapes, then highlights
	 * the one given. A position other than 1 or 2 leaves both unselected.
	 */
	private void btnTop(int position){
		tv_withdrawals_type_1.setTextColor(Color.parseColor("#F8484C"));
		tv_withdrawals_type_2.setTextColor(Color.parseColor("#F8484C"));
		tv_withdrawals_type_1.setBackgroundResource(R.drawable.shape_withdrawals_left_unchecked);
		tv_withdrawals_type_2.setBackgroundResource(R.drawable.shape_withdrawals_right_unchecked);
		switch (position) {
		case 1:
			tv_withdrawals_type_1.setTextColor(Color.parseColor("#FFFFFF"));
			tv_withdrawals_type_1.setBackgroundResource(R.drawable.shape_withdrawals_left_checked);
			break;
		case 2:
			tv_withdrawals_type_2.setTextColor(Color.parseColor("#FFFFFF"));
			tv_withdrawals_type_2.setBackgroundResource(R.drawable.shape_withdrawals_right_checked);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Opens a bottom sheet with a picker of bank names. OK maps the chosen name back to its record
	 * and stores that record's "identity" and "blankname" in bank_id and bank_name.
	 */
	private void initBankDialog(){
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_bank_list);
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			final PickerView pv_period = (PickerView)window.findViewById(R.id.pv_period);
			TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
			final TextView tv_ok = (TextView)window.findViewById(R.id.tv_ok);
			
			pv_period.setData(list_bank_str);
			// Each scroll selection puts a new OK listener in place of the old one, so OK applies
			// the latest picked text instead of the default set below.
			pv_period.setOnSelectListener(new onSelectListener() {
				
				@Override
				public void onSelect(final String text) {
					tv_ok.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							tv_withdrawals_tab_1_bank.setText(text);
							for (int i = 0; i < list_bank.size(); i++) {
								// Finds the record by comparing names, and the first match wins;
								// if no name matches, bank_id and bank_name keep their earlier
								// values.
								if (list_bank.get(i).getString("blankname").equals(tv_withdrawals_tab_1_bank.getText().toString())) {
									bank_id = list_bank.get(i).getString("identity");
									bank_name = list_bank.get(i).getString("blankname");
									break;
								}
							}
							dialog.dismiss();
						}
					});
				}
			});
			
			tv_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// 未滑动选择时取中间项
			tv_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// size/2 picks the middle entry: five names give index 2, and four names also
					// give index 2, the third. The list is non-empty here, because onClick opens
					// this dialog only when names exist.
					tv_withdrawals_tab_1_bank.setText(list_bank_str.get(list_bank_str.size()/2));
					for (int i = 0; i < list_bank.size(); i++) {
						if (list_bank.get(i).getString("blankname").equals(tv_withdrawals_tab_1_bank.getText().toString())) {
							bank_id = list_bank.get(i).getString("identity");
							bank_name = list_bank.get(i).getString("blankname");
							break;
						}
					}
					dialog.dismiss();
				}
			});
			
		}
	}
	
	/**
	 * Same picker pattern as initBankDialog over the saved card numbers, but it only fills the
	 * card-number field and stores no identity.
	 */
	private void initBankIdDialog(){
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_bank_list);
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			final PickerView pv_period = (PickerView)window.findViewById(R.id.pv_period);
			TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
			final TextView tv_ok = (TextView)window.findViewById(R.id.tv_ok);
			pv_period.setData(list_bank_id_str);
			pv_period.setOnSelectListener(new onSelectListener() {
				
				@Override
				public void onSelect(final String text) {
					tv_ok.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							tv_withdrawals_tab_1_bankid.setText(text);
							dialog.dismiss();
						}
					});
				}
			});
			
			tv_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			tv_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no scroll selection, this takes the middle saved card number. For
					// example, three entries give index 1.
					tv_withdrawals_tab_1_bankid.setText(list_bank_id_str.get(list_bank_id_str.size()/2));
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Same picker pattern over the saved accounts. Both account fields get the same value, so the
	 * match check in checkwithdrawals passes for a picked account.
	 */
	private void initZhifubaoDialog(){
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_bank_list);
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			final PickerView pv_period = (PickerView)window.findViewById(R.id.pv_period);
			TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
			final TextView tv_ok = (TextView)window.findViewById(R.id.tv_ok);
			pv_period.setData(list_bank_zhifubao_str);
			pv_period.setOnSelectListener(new onSelectListener() {
				
				@Override
				public void onSelect(final String text) {
					tv_ok.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							tv_withdrawals_tab_2_zhifubaoid_1.setText(text);
							tv_withdrawals_tab_2_zhifubaoid_2.setText(text);
							dialog.dismiss();
						}
					});
				}
			});
			
			tv_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			tv_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tv_withdrawals_tab_2_zhifubaoid_1.setText(list_bank_zhifubao_str.get(list_bank_zhifubao_str.size()/2));
					tv_withdrawals_tab_2_zhifubaoid_2.setText(list_bank_zhifubao_str.get(list_bank_zhifubao_str.size()/2));
					dialog.dismiss();
				}
			});
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			//获得当前得到焦点的View
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			// A press is always passed on after the keyboard check, so the touched view still gets
			// it, and a tap on another field moves focus there.
			return super.dispatchTouchEvent(ev);
		}

		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}

		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when v is a text field and the touch lies outside its rectangle in window
	 * coordinates. The bounds are strict: with left 100 and width 200, x = 300 counts as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && v instanceof EditText) {
			int[] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows the server's result message. The dismiss listener runs however the dialog closes (OK,
	 * a tap outside or Back), sets result 1 and finishes the activity.
	 */
	private void initReceiveDialog(String message){
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_tixian);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    TextView tv_tixian_toast = (TextView)window.findViewById(R.id.tv_tixian_toast);
		    TextView tv_tixian_ok = (TextView)window.findViewById(R.id.tv_tixian_ok);
		    tv_tixian_toast.setText(message);
		    tv_tixian_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		    
		    dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					setResult(1);
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the login screen opened from initLoginDialog. Result 1 is taken as a
		// successful login, so the lists are requested again with the new token.
		if (requestCode == 0 && resultCode == 1) {
			getBankList();
		}
	}
	
}
