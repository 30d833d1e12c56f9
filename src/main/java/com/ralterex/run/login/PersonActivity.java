/*
 * Edits the signed-in user's profile: nickname, avatar, gender, birthday, height, weight and
 * interests. On create the views are bound, then initPerson fills the nickname and avatar from
 * shared preferences and posts the token to fetch the stored profile, which fills the shared
 * fields myGender, birthday, myHeight, myWeight and userSelectList. Tapping a row opens a bottom
 * panel holding one wheel picker, whose scroll listener writes straight into those fields, and
 * confirm copies them to the labels. The avatar goes gallery or camera, then CutHeadActivity, then
 * a decoded bitmap; interests come back from PersonInterestSelectActivity as JSON. Save checks the
 * nickname and posts every field through upPerson, which stores the returned name and avatar URL
 * before finishing.
 */
package com.ralterex.run.login;

import android.app.AlertDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.ArrayWheelAdapter;
import com.ralterex.run.adapter.NumericWheelAdapter;
import com.ralterex.run.listener.OnWheelScrollListener;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.person.PersonInterestSelectActivity;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.HttpFile;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.head.CutHeadActivity;
import com.ralterex.run.widget.CustomSongDaqianDialog;
import com.ralterex.run.widget.WheelView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so a single onClick switch serves every tappable view, and
 * onFocusChange drives the clear icon of the nickname field.
 */
public class PersonActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private SharedPreferences preferences;
	private TextView tv_gender, tv_height, tv_weight, tv_birthday,tv_userSelected;
	private CircleImageView img_head;
	private RelativeLayout person_gender_ll, person_birth_ll, person_height_ll,
			person_weight_ll, footer_content_fl,person_interest_ll;
	private LinearLayout footer_content_select_ll;

	private TextView tv_person_save, tv_title;
	private ImageView img_back,iv_clear_et;
	/**
	 * tempImageUri holds only the file name of the camera capture inside localTempImgDir; an empty
	 * value tells onActivityResult that no capture was started for request 2.
	 */
	private String tempImageUri = "", imagePath = "";
	private LayoutInflater inflater = null;
	private HttpKit httpKit = HttpKit.create();
	/**
	 * Set only after the crop screen returns; while null, upPerson sends an empty head_portrait
	 * instead of a file.
	 */
	private Bitmap bitmap_head;
	private String[] genderItems = { "男", "女" };
	/**
	 * initPerson stores height and weight with "cm" and "kg" appended, and upPerson cuts at the
	 * first "c" or "k", so a picker item is preselected only when it equals this string exactly.
	 */
	private String myGender = "男", myHeight = "", myWeight = "";
	private WheelView arryWheelView, year, month, day;
	private EditText edit_username;
	private Button footer_btn_cancel, footer_btn_confirm;
	
	private String birthday;
	private String uploadInterestIdStr;
	/**
	 * cur* hold the date wheel selection with a 1-based month; m* come from the parsed birthday
	 * with Calendar's 0-based month. All start at zero, which getDataPick reads as "date wheel
	 * never scrolled".
	 */
	private int curYear, curMonth, curDate, mYear, mMonth, mDay;
	
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		// Shared by the year, month and day wheels. The day adapter is rebuilt for the new year
		// and month before the day is read, so the day range follows the month, e.g. year index 40
		// and month index 1 give 1990 and February with 28 days.
		public void onScrollingFinished(WheelView wheel) {
			int n_year = year.getCurrentItem() + 1950;
			int n_month = month.getCurrentItem() + 1;

			initDay(n_year, n_month);

			int n_day = day.getCurrentItem() + 1;

			curYear = n_year;
			curMonth = n_month;
			curDate = n_day;
			// Built in the same "yyyy年MM月dd日" pattern that setUpInitBirth parses, with month and
			// day zero-padded, e.g. 1990, 2, 5 becomes "1990年02月05日".
			birthday = new StringBuilder()
					.append(n_year)
					.append("年")
					.append((n_month < 10) ? ("0" + n_month) : (n_month + ""))
					.append("月")
					.append((n_day < 10) ? ("0" + n_day) : (n_day + ""))
					.append("日").toString();
		}
	};

	OnWheelScrollListener scrollArrayListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
		}
	};

	// 用户信息
	private List<PathMap> allInterestList,userSelectList;

	/**
	 * Comma-joined titles of the interests matched from the server profile.
	 */
	private String userInterestInfo;

	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before initPerson, because initPerson writes into the bound views and
		// uses the preferences and request queue set up there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		findView();
		initPerson();
	}

	@SuppressWarnings("deprecation")
	private void findView() {
		// The request queue comes from the app-wide VolleyOnly instance and is used for both the
		// profile fetch and avatar image loading.
		mQueue = VolleyOnly.getInstance(getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footer_content_fl = (RelativeLayout) findViewById(R.id.footer_content_fl);
		footer_content_select_ll = (LinearLayout) findViewById(R.id.footer_content_select_ll);
		person_gender_ll = (RelativeLayout) findViewById(R.id.person_gender_ll);
		person_gender_ll.setOnClickListener(this);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_weight = (TextView) findViewById(R.id.tv_weight);

		person_birth_ll = (RelativeLayout) findViewById(R.id.person_birth_ll);
		person_birth_ll.setOnClickListener(this);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		person_height_ll = (RelativeLayout) findViewById(R.id.person_height_ll);
		person_height_ll.setOnClickListener(this);

		person_weight_ll = (RelativeLayout) findViewById(R.id.person_weight_ll);
		person_weight_ll.setOnClickListener(this);
		
		person_interest_ll = (RelativeLayout) findViewById(R.id.person_interest_ll);
		person_interest_ll.setOnClickListener(this);
		
		tv_userSelected = (TextView) findViewById(R.id.tv_userSelected);

		footer_btn_cancel = (Button) findViewById(R.id.footer_btn_cancel);
		footer_btn_cancel.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("个人信息");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		tv_person_save = (TextView) findViewById(R.id.tv_person_save);
		tv_person_save.setOnClickListener(this);

		img_head = (CircleImageView) findViewById(R.id.img_head);
		img_head.setOnClickListener(this);

		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_username.setOnFocusChangeListener(this);

		footer_btn_confirm = (Button) findViewById(R.id.footer_btn_confirm);
		footer_btn_confirm.setOnClickListener(this);
		
		iv_clear_et = (ImageView) findViewById(R.id.iv_clear_et);
		iv_clear_et.setOnClickListener(this);
		
		// Called while all fields are still empty, so birthday, height and weight show the grey
		// placeholder and gender shows its default until the server data arrives.
		setUpPersonInfo();
	}

	/**
	 * Slides the panel up from 600 px below its place over 500 ms.
	 */
	private TranslateAnimation addAnimation() {
		TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, 0,
				600.0f, 0.0f);
		mTranslateAnimation.setDuration(500);
		return mTranslateAnimation;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.img_head:
			initPhotoDialog();
			break;
		case R.id.iv_clear_et:
			edit_username.setText("");
			break;
		case R.id.person_gender_ll:
			whenFooterView();
			footer_content_select_ll.addView(getArrayPick(genderItems, "gender"));
			break;
		case R.id.person_birth_ll:
			whenFooterView();
			footer_content_select_ll.addView(getDataPick());
			break;
		case R.id.person_height_ll: {
			whenFooterView();
			String[] personHeightItems = Common.getPersonHeight();
			footer_content_select_ll.addView(getArrayPick(personHeightItems,
					"personHeight"));
			break;
		}
		case R.id.person_weight_ll: {
			whenFooterView();
			String[] personWeightItems = Common.getPersonWeight();
			footer_content_select_ll.addView(getArrayPick(personWeightItems,
					"personWeight"));
			break;
		}
		case R.id.person_interest_ll:
			Intent intent = new Intent(this,PersonInterestSelectActivity.class);
			// Request code 10 is the one onActivityResult matches to read the selected interests
			// as JSON.
			startActivityForResult(intent, 10);
			break;
		case R.id.tv_person_save:
			// The only check before upload is a non-empty nickname; every other field is optional.
			if (checkPerson()) {
				upPerson();
			}

			break;
		case R.id.footer_btn_cancel:
			whenFooterGone();
			break;
		case R.id.footer_btn_confirm:
			whenFooterGone();
			setUpPersonInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Non-empty values are drawn in orange 0xFFFF6633, empty or null ones in grey with the
	 * placeholder text; gender is always shown and falls back to "男" when null.
	 */
	private void setUpPersonInfo(){
		//app底部选择数据
		if(birthday!= null && !birthday.isEmpty() && birthday.length() >0){
			tv_birthday.setTextColor(0xFFFF6633);
			tv_birthday.setText(birthday);
		}else{
			tv_birthday.setTextColor(0xFF828282);
			tv_birthday.setText("未设置");
		}
		
		if(myGender != null){
			tv_gender.setText(myGender);
		}else{
			tv_gender.setText("男");
		}
		
		if(myHeight != null && !myHeight.isEmpty() && myHeight.length() > 0){
			tv_height.setTextColor(0xFFFF6633);
			tv_height.setText(myHeight);
		}else{
			tv_height.setTextColor(0xFF828282);
			tv_height.setText("未设置");
		}
		
		if(myWeight != null && !myWeight.isEmpty() && myWeight.length()  > 0){
			tv_weight.setTextColor(0xFFFF6633);
			tv_weight.setText(myWeight);
		}else{
			tv_weight.setTextColor(0xFF828282);
			tv_weight.setText("未设置");
		}
	}
	
      

	/**
	 * The flag decides which field is preselected and which one is written when scrolling stops.
	 * If no item equals the current value, the wheel keeps its default position. arryWheelView is
	 * reassigned on every call, which the listener relies on because the panel holds only one
	 * picker at a time.
	 */
	private View getArrayPick(final String[] itemdata, final String flag) {
		View view = null;
		view = inflater.inflate(R.layout.wheel_array_picker, null);
		arryWheelView = (WheelView) view.findViewById(R.id.select_item);
		arryWheelView.setAdapter(new ArrayWheelAdapter<String>(itemdata,
				itemdata.length));

		if (flag.equals("gender")) {
			if (myGender != null && !myGender.isEmpty()) {
				for (int i = 0; i < itemdata.length; i++) {
					if (myGender.equals(itemdata[i])) {
						arryWheelView.setCurrentItem(i);
					}
				}
			}
		} else if (flag.equals("personHeight")) {
			if (myHeight != null && !myHeight.isEmpty()) {
				for (int i = 0; i < itemdata.length; i++) {
					if (myHeight.equals(itemdata[i])) {
						arryWheelView.setCurrentItem(i);
					}
				}
			}
		} else if (flag.equals("personWeight")) {
			if (myWeight != null && !myWeight.isEmpty()) {
				for (int i = 0; i < itemdata.length; i++) {
					if (myWeight.equals(itemdata[i])) {
						arryWheelView.setCurrentItem(i);
					}
				}
			}
		}

		arryWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				if (flag.equals("gender")) {
					myGender = itemdata[arryWheelView.getCurrentItem()];
				} else if (flag.equals("personHeight")) {
					myHeight = itemdata[arryWheelView.getCurrentItem()];
				} else if (flag.equals("personWeight")) {
					myWeight = itemdata[arryWheelView.getCurrentItem()];
				}
			}

		});

		return view;
	}

	/**
	 * Disables the interest row and the save button while the panel is open, so neither can fire
	 * from underneath it.
	 */
	private void whenFooterView() {
		footer_content_select_ll.removeAllViews();
		footer_content_fl.setVisibility(View.VISIBLE);
		footer_content_fl.startAnimation(addAnimation());
		person_interest_ll.setClickable(false);
		tv_person_save.setClickable(false);
	}

	/**
	 * Clears the picker, stops any running slide animation and re-enables the controls that
	 * whenFooterView disabled.
	 */
	private void whenFooterGone() {
		footer_content_select_ll.removeAllViews();
		footer_content_fl.clearAnimation();
		footer_content_fl.setVisibility(View.GONE);
		person_interest_ll.setClickable(true);
		tv_person_save.setClickable(true);
	}


	// 上传调用
	private String buildUploadInterestStr(){
		StringBuilder builder = new StringBuilder();
		if(userSelectList != null){
			for(PathMap pathMap : userSelectList){
				int id = pathMap.getInt("identity");
				builder.append(id+",");
			}
			if(builder.length() > 0){
				builder.deleteCharAt(builder.length() - 1);
			}
			uploadInterestIdStr = builder.toString();
			return uploadInterestIdStr;
		}
		return "";
	}
	
	private void upPerson() {
		// Builds the form fields; optional ones are added only when set, while sex and
		// head_portrait are always sent.
		PathMap map = new PathMap();

		map.put("token", preferences.getString("_USER_TOKEN", ""));
		if (myWeight != null && !myWeight.isEmpty()
				&& myWeight.length() > 0) {
			// Keeps the text before the first "k", so "60kg" becomes "60"; if "k" is missing or at
			// index 0, an empty weight is sent.
			String  weight = myWeight.indexOf("k") > 0 ? myWeight.substring(0,myWeight.indexOf("k")) : "";
			map.put("weight", weight);
		}
		if (myHeight != null && !myHeight.isEmpty()
				&& myHeight.length() > 0) {
			// Same rule as weight, cutting at the first "c": "170cm" becomes "170".
			map.put("height", myHeight.indexOf("c") > 0 ? myHeight.substring(0, myHeight.indexOf("c")) : "");
		}
		String nkName = edit_username.getText().toString();
		if (nkName != null && !nkName.isEmpty() && nkName.length() > 0) {
			map.put("fullname", nkName);
		}
		
		//设置兴趣部分
		if (userSelectList != null) {
			map.put("allfw_array", buildUploadInterestStr());
		}

		// myGender is never null here, since it is only set from genderItems or from the server's
		// M/F mapping; any value other than "男" is sent as "F".
		map.put("sex", myGender.equals("男") ? "M" : "F");

		if (birthday != null && !birthday.isEmpty()
				&& birthday.length() > 0) {
			map.put("birthday", birthday);
		}

		if (bitmap_head != null) {
			HttpFile httpFile_head = new HttpFile();
			// A random name such as "0.123456.png", because %f prints six decimals.
			httpFile_head.setFileName(String.format("%f.png", Math.random()));
			httpFile_head.setContext(PersonActivity.this);
			httpFile_head.setFileContent(Bitmap2Bytes(bitmap_head));
			map.put("head_portrait", httpFile_head);
		} else {
			map.put("head_portrait", "");
		}

		httpKit.post(PersonActivity.this,
				"https://api.running-app.example/system/index.php/Authentication/Profile/launch/alt/json",
				map, new HttpPathMapResp() {

			// On status 200 with show_data, the returned name and avatar URL replace the cached
			// ones and result 1 is set. The screen then finishes, either directly or when the
			// custom dialog is dismissed if is_get_bigmoney is "Y".
			@Override
			public void success(PathMap result) {
				if (result.getInt("status") == 200 && result.get("show_data") != null) {
					PathMap map = result.getPathMap("show_data");
					preferences.edit()
							.putString("_FULL_NAME", map.getString("fullname"))
							.commit();
					preferences.edit()
							.putString("_USER_HEAD",
									map.getString("head_portrait")).commit();
					setResult(1);
					
					if(map.getString("is_get_bigmoney").equals("Y")){
						// 创建自定义样式dialog
						CustomSongDaqianDialog.Builder builder = new CustomSongDaqianDialog.Builder(PersonActivity.this);
						builder.setNegativeButton(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						builder.create().show();
					}else{
						finish();
					}
				}
			}

			@Override
			public void fail(HttpError result) {
				// The body is parsed only for transport status "210"; a body status of 250 opens
				// the login prompt with the server message. Any other failure reloads the profile
				// from the server, overwriting local edits, and shows the error text.
				PathMap fail = "210".equals(result.getStatus()) ? new PathMap(result.getResponse()) : new PathMap();
				if (fail.getInt("status", 0) == 250) {
					initLoginDialog(fail.getString("message"));
				} else {

					initPerson();
					Toast.makeText(PersonActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		showMoneyDialog();
	}

	private void showMoneyDialog(){
		String nkName = edit_username.getText().toString();
		if(nkName != null && nkName.length() >0 && !nkName.isEmpty() && birthday != null && !birthday.equals("未设置") && 
				birthday.length() >0 && myHeight != null && !myHeight.equals("未设置") && myHeight.length() > 0 && myWeight != null
				 && !myWeight.equals("未设置") && myWeight.length() > 0){
		}
	}
	
	
	/**
	 * show() comes before the window calls because the custom layout is placed on the dialog's
	 * window afterwards; the OK button opens the login screen with request code 0.
	 */
	private void initLoginDialog(String login) {
		if (isFinishing()) {
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(R.layout.dialog_login);
		window.setGravity(Gravity.CENTER);

		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		TextView tv_login_toast = (TextView) window
				.findViewById(R.id.tv_login_toast);
		tv_login_toast.setText(login);

		TextView tv_login_cancel = (TextView) window
				.findViewById(R.id.tv_login_cancel);
		tv_login_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tv_login_ok = (TextView) window
				.findViewById(R.id.tv_login_ok);
		tv_login_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivityForResult(new Intent(getApplicationContext(),
						UserLoginActivity.class), 0);
			}
		});
	}

	private void initPerson() {
		// Cached name and avatar are shown at once, with the cursor moved to the end of the name,
		// before the network fetch refines the other fields.
		edit_username.setText(preferences.getString("_FULL_NAME", ""));
		edit_username.setSelection(edit_username.getText().toString().length());
		// A non-empty cached URL is loaded through a Volley ImageLoader with the person-head
		// drawable as default and error image; otherwise the default head icon is shown.
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_head.setDefaultImageResId(R.drawable.icon_person_head);
			img_head.setErrorImageResId(R.drawable.icon_person_head);
			ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
			img_head.setImageUrl(preferences.getString("_USER_HEAD", ""),
					imageLoader);
		} else {
			img_head.setImageResource(R.drawable.icon_head_default);
		}

		//获取用户信息
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.running-app.example/system/index.php/Authentication/Profile/userInfoShow/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						if (result != null
								&& result.getInt("status") == 200){
							if(result.get("show_data") != null){
								PathMap p = result.getPathMap("show_data");
								if(p.getString("sex") != null){
									// "M" maps to "男"; any other non-null value maps to "女".
									myGender = p.getString("sex").equals("M") ? "男" : "女";
									tv_gender.setTextColor(0xFFFF6633);
									tv_gender.setText(myGender + "");
								}else{
									tv_gender.setTextColor(0xFF828282);
								}
								
								
								if(p.getString("birthday") != null){
									birthday = p.getString("birthday");
									tv_birthday.setText(birthday + "");
									tv_birthday.setTextColor(0xFFFF6633);
									// Fills mYear, mMonth and mDay so the date wheel opens on the
									// stored birthday the first time.
									setUpInitBirth(birthday);
								}else{
									tv_birthday.setTextColor(0xFF828282);
									tv_birthday.setText("未设置");
								}
								
								if(p.getString("height") != null && !p.getString("height").isEmpty() && 
										p.getString("height").length() > 0){
									// The raw server value gets "cm" appended, e.g. "170" becomes
									// "170cm", the form upPerson strips again.
									myHeight = p.getString("height") + "cm";
									tv_height.setTextColor(0xFFFF6633);
									tv_height.setText(myHeight + "");
								}else{
									tv_height.setTextColor(0xFF828282);
									tv_height.setText("未设置");
								}
								
								if(p.getString("weight") != null  && !p.getString("weight").isEmpty() && 
										p.getString("weight").length() > 0){
									myWeight = p.getString("weight") + "kg";
									tv_weight.setTextColor(0xFFFF6633);
									tv_weight.setText(myWeight + "");
								}else{
									tv_weight.setTextColor(0xFF828282);
									tv_weight.setText("未设置");
								}
								if(p.get("set_menulist") != null){//所有爱好
									 allInterestList = p.getList("set_menulist",PathMap.class);
								}
								// The selected ids are checked as an Integer array but matched as
								// strings against each interest's identity. Matches follow the
								// order of set_menulist, e.g. ids 1, 2, 3 titled A, B, C with
								// allfw_array [3, 1] give "A,C" and a two-item userSelectList.
								if(allInterestList != null && p.getArray("allfw_array", Integer.class) != null){
									userSelectList = new ArrayList<PathMap>();

									String[] interestArr = p.getArray("allfw_array", String.class);//选择的爱好
									StringBuilder builder = new StringBuilder();
									for(int i = 0 ;i < allInterestList.size();i++){
										for(int j = 0 ; j < interestArr.length;j++){
											if(allInterestList.get(i).getString("identity").equals(interestArr[j])){
												builder.append(allInterestList.get(i).getString("title") + ",");
												userSelectList.add(allInterestList.get(i));
											}
										}
									}
									
									if(builder != null && builder.length() >0){
										// Drops the trailing comma; with no matches,
										// userInterestInfo keeps its previous value.
										userInterestInfo = builder.deleteCharAt(builder.length() - 1).toString();
									}
									tv_userSelected.setText(userInterestInfo);
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PersonActivity.this, "加载用户信息失败，请检查网络", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	
	
	
	/**
	 * Parses the "yyyy年MM月dd日" form, e.g. "1990年02月05日" gives mYear 1990, mMonth 1 and mDay 5. A
	 * parse failure leaves the m* fields unchanged, and an empty string resets the label to the
	 * grey placeholder.
	 */
	protected void setUpInitBirth(String birthday) {

		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar c = Calendar.getInstance();
		if(birthday != null && !birthday.isEmpty() && birthday.length() != 0){
			// 将字符串转化为Date类型
			try {
				date = sdf.parse(birthday);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (date != null) {// 将date值赋给Calendar类
				c.setTime(date);
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
			}
		}else{
			tv_birthday.setTextColor(0xFF828282);
			tv_birthday.setText("未设置");
		}
	}

	/**
	 * Encodes the bitmap as PNG in memory for the multipart upload; PNG is lossless, so the
	 * quality value has no effect.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.cancelAll(this);
	}

	private boolean checkPerson() {
		boolean flag = false;
		if (edit_username.getText().toString().equals("")) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	@SuppressWarnings("deprecation")
	private void initPhotoDialog() {
		if (isFinishing()) {
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_photo);
		window.setGravity(Gravity.BOTTOM);

		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button btn_photo_1 = (Button) window.findViewById(R.id.btn_photo_1);
		Button btn_photo_2 = (Button) window.findViewById(R.id.btn_photo_2);
		Button btn_photo_cancel = (Button) window
				.findViewById(R.id.btn_photo_cancel);
		btn_photo_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1);
			}
		});
		btn_photo_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				if (Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
					// The camera writes into a fixed folder on external storage, which is created
					// on first use.
					String IMG_PATH = Environment.getExternalStorageDirectory()
							+ "/localTempImgDir";
					File photofiledir = new File(IMG_PATH);
					if (!photofiledir.exists()) {
						photofiledir.mkdir();
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The name comes from the current time in milliseconds and is kept in a field
					// because the capture result does not carry the path; onActivityResult
					// rebuilds the same path from it.
					tempImageUri = Calendar.getInstance().getTimeInMillis()
							+ ".png";
					File tempphoto = new File(photofiledir, tempImageUri);
					Uri u = Uri.fromFile(tempphoto);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, 2);
				} else {
					Toast.makeText(PersonActivity.this, "没有检测到外部存储设备!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_photo_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && data != null) {
			Uri originalUri = data.getData();
			String path = getRealPathFromURI(originalUri);
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				startActivityForResult(new Intent(PersonActivity.this,
						CutHeadActivity.class).putExtra("imagePath", path), 3);
			} else {
				Toast.makeText(PersonActivity.this, "获取头像失败!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2 && !tempImageUri.equals("")) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/localTempImgDir/" + tempImageUri);
			if (file.exists() && file.isFile()) {
				startActivityForResult(new Intent(PersonActivity.this,
						CutHeadActivity.class).putExtra("imagePath",
						file.getAbsolutePath()), 3);
			} else {
				Toast.makeText(PersonActivity.this, "获取头像失败!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
			imagePath = data.getStringExtra("imagePath");
			bitmap_head = getLoacalBitmap(imagePath);
			img_head.setImageBitmap(bitmap_head);
		} else if (requestCode == 10 && resultCode == RESULT_OK && data != null){
			Gson gson = new Gson();
			String userSelectListForJson = data.getStringExtra("userSelectListForJson");
			if(userSelectListForJson != null){
				// The TypeToken keeps the generic element type, so Gson builds an ArrayList of
				// PathMap rather than raw maps.
				userSelectList = gson.fromJson(userSelectListForJson, new TypeToken<ArrayList<PathMap>>(){}.getType());
			}
			setUpTvUserInterestSelected();
		}
	}

	/**
	 * Shows the selected titles joined by commas; a null list leaves the label unchanged.
	 */
	private void setUpTvUserInterestSelected(){
		StringBuilder builder = new StringBuilder();
		if(userSelectList != null){
			
			for(PathMap pathMap : userSelectList){
				builder.append(pathMap.getString("title")+",");
			}
			if(builder.length() > 0){
				builder.deleteCharAt(builder.length() -1);
			}
			tv_userSelected.setText(builder.toString());
			return ;
		}
	}
	/**
	 * Decodes the cropped file; a missing file returns null, which is then set on the avatar view.
	 */
	private Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Queries the DATA column for the content URI; loadInBackground runs on the calling thread
	 * here. If the column is absent, the index stays 0 after the toast.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = 0;
		try {
			column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		} catch (IllegalArgumentException e) {
			Toast.makeText(PersonActivity.this, "获取图片路径失败", Toast.LENGTH_SHORT)
					.show();
		}
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private View getDataPick() {
		// On first opening, with no wheel scrolled yet, the selection is seeded from the parsed
		// birthday, converting the 0-based month, e.g. mMonth 1 gives curMonth 2.
		Calendar c = Calendar.getInstance();
		int norYear = c.get(Calendar.YEAR);

		if (curYear == 0 && curMonth == 0 && curDate == 0) {
			curYear = mYear;
			curMonth = mMonth + 1;
			curDate = mDay;
		}

		View view = null;
		view = inflater.inflate(R.layout.wheel_date_picker, null);

		year = (WheelView) view.findViewById(R.id.year);
		// The year wheel spans 1950 to the current year, so index = year - 1950, e.g. 1990 is
		// index 40; the scroll listener adds 1950 back.
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(1950,
				norYear);
		year.setAdapter(numericWheelAdapter1);
		year.setLabel("年");
		year.setCyclic(true);
		year.addScrollingListener(scrollListener);

		month = (WheelView) view.findViewById(R.id.month);
		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1,
				12, "%02d");
		month.setAdapter(numericWheelAdapter2);
		month.setLabel("月");
		month.setCyclic(true);
		month.addScrollingListener(scrollListener);

		day = (WheelView) view.findViewById(R.id.day);
		initDay(curYear, curMonth);
		day.setLabel("日");
		day.setCyclic(true);
		day.addScrollingListener(scrollListener);

		year.setCurrentItem(curYear - 1950);
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);

		return view;
	}

	/**
	 * Treats every year divisible by 4 as a leap year, e.g. getDay(1992, 2) is 29 and getDay(1993,
	 * 2) is 28; months not listed default to 30 days.
	 */
	private int getDay(int year, int month) {
		int day = 30;
		boolean flag = false;
		switch (year % 4) {
		case 0:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			day = flag ? 29 : 28;
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}

	private void initDay(int year, int month) {
		// Replaces the day wheel's adapter with days 1 to the month length, zero-padded like the
		// month wheel.
		day.setAdapter(new NumericWheelAdapter(1, getDay(year, month), "%02d"));
	}

	/**
	 * Returns the age in whole years for a "yyyy-MM-dd" date, a different pattern from the
	 * birthday stored on this screen. Empty, future or unparseable input gives "0". Today's date
	 * is formatted and parsed back to drop the time of day.
	 */
	public static final String calculateDatePoor(String birthday) {
		try {
			if (TextUtils.isEmpty(birthday)) {
				return "0";
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date birthdayDate = sdf.parse(birthday);

			String currTimeStr = sdf.format(new Date());
			Date currDate = sdf.parse(currTimeStr);

			if (birthdayDate.getTime() > currDate.getTime()) {
				return "0";
			}

			// Adds one day to the difference, e.g. 400 days gives 401, 401 / 365 is about 1.0986,
			// formatted as "1.10", and intValue truncates that to "1".
			long diff = (currDate.getTime() - birthdayDate.getTime())
					/ (1000 * 3600 * 24) + 1;

			String res = new DecimalFormat("0.00").format(diff / (365f));
			if (TextUtils.isEmpty(res)) {
				return "0";
			} else {
				return String.valueOf(new Double(res).intValue());
			}

		} catch (ParseException e) {
			e.printStackTrace();
			return "0";
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			iv_clear_et.setVisibility(View.VISIBLE);
		}
		else{
			iv_clear_et.setVisibility(View.GONE);
		}
	}
}
