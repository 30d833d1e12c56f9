/*
 * Builds a settings screen from stored preferences and package info, then sends each row tap
 * through onClick to another screen, a dial intent, a cache clear, a server version check or a
 * logout. The version check runs getVersion, whose asynchronous callback stores the newest version
 * and download address in the fields lastest and url; initVersionDialog's OK button reads both
 * later, so the callback must set them before the dialog is built. Screens opened with request
 * code 0 report back through onActivityResult, where result 1 makes this screen finish with result
 * 1 too, while its own logout finishes with result 2.
 */
package com.ralterex.run.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.ralterex.run.person.PersonPwdModify;
import com.ralterex.run.person.PersonSignPwdSettingActivity;
import com.ralterex.run.service.UpVersionService;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.DataCleanManager;
import com.ralterex.run.util.PathMap;

import java.io.File;

public class PersonListActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout lin_person_phone, lin_person_aboutus,
			lin_person_version, lin_person_head, lin_person_sign_pwd,
			lin_person_modi_pwd;
	private RelativeLayout lin_person_clear_cache;
	private ImageView img_back;
	private TextView tv_title;
	private TextView tv_run_version, tv_person_loginout;
	private TextView tv_cacheSize;
	private CircleImageView img_person_head;
	private RequestQueue mQueue;
	private SharedPreferences preferences;
	/**
	 * Created once per activity and reused for every version check started from the version row.
	 */
	private HttpKit httpKit_version = HttpKit.create();
	/**
	 * Newest version string from the last successful check; it also names the downloaded APK file
	 * in initVersionDialog.
	 */
	private String lastest = "";
	/**
	 * Download address from the last check that found a newer version; passed on to
	 * UpVersionService.
	 */
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_list);
		findView();
	}

	/**
	 * Binds every view and listener and fills in the avatar, installed version name and current
	 * cache size; called once from onCreate after setContentView, since findViewById needs the
	 * layout in place.
	 */
	private void findView() {
		mQueue = VolleyOnly.getInstance(this.getApplicationContext())
				.getRequestQueue();
		preferences = Common.getSharedPreferences(this.getApplicationContext());
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("个人信息");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		lin_person_head = (LinearLayout) findViewById(R.id.lin_person_head);
		lin_person_head.setOnClickListener(this);
		img_person_head = (CircleImageView) findViewById(R.id.img_person_head);
		// A non-empty stored avatar address is loaded through Volley, with the bundled drawable
		// shown while loading and on failure; otherwise the bundled drawable is set directly.
		if (!preferences.getString("_USER_HEAD", "").equals("")) {
			img_person_head.setDefaultImageResId(R.drawable.icon_person_head);
			img_person_head.setErrorImageResId(R.drawable.icon_person_head);
			ImageLoader imageLoader = new ImageLoader(mQueue,
					new BitmapCache());
			img_person_head.setImageUrl(
					preferences.getString("_USER_HEAD", ""),
					imageLoader);
		} else {
			img_person_head.setImageResource(R.drawable.icon_person_head);
		}
		lin_person_phone = (LinearLayout) findViewById(R.id.lin_person_phone);
		lin_person_phone.setOnClickListener(this);
		lin_person_aboutus = (LinearLayout) findViewById(R.id.lin_person_aboutus);
		lin_person_aboutus.setOnClickListener(this);
		lin_person_version = (LinearLayout) findViewById(R.id.lin_person_version);
		lin_person_version.setOnClickListener(this);
		tv_run_version = (TextView) findViewById(R.id.tv_run_version);

		PackageManager pm = getPackageManager();
		// If the package lookup fails, the version label keeps its layout default.
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			tv_run_version.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tv_person_loginout = (TextView) findViewById(R.id.tv_person_loginout);
		tv_person_loginout.setOnClickListener(this);
		lin_person_sign_pwd = (LinearLayout) findViewById(R.id.lin_person_sign_pwd);
		lin_person_sign_pwd.setOnClickListener(this);
		lin_person_clear_cache = (RelativeLayout) findViewById(R.id.lin_person_clear_cache);
		lin_person_clear_cache.setOnClickListener(this);
		tv_cacheSize = (TextView) findViewById(R.id.tv_cacheSize);
		// The cache size is read once here and refreshed only after a clear from this screen.
		tv_cacheSize.setText(DataCleanManager
				.getTotalCacheSize(PersonListActivity.this));
		lin_person_modi_pwd = (LinearLayout) findViewById(R.id.lin_person_modi_pwd);
		lin_person_modi_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.lin_person_modi_pwd:
			intent = new Intent(PersonListActivity.this, PersonPwdModify.class);
			startActivity(intent);
			break;
		case R.id.lin_person_head:
			intent = new Intent(PersonListActivity.this, PersonActivity.class);
			// Request code 0 lets onActivityResult react when this screen returns result 1.
			startActivityForResult(intent, 0);
			break;
		case R.id.lin_person_sign_pwd:
			intent = new Intent(PersonListActivity.this,
					PersonSignPwdSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.lin_person_clear_cache:
			// The size label is recomputed right after clearing so it shows what remains.
			DataCleanManager.clearAllCache(PersonListActivity.this);
			tv_cacheSize.setText(DataCleanManager
					.getTotalCacheSize(PersonListActivity.this));
			break;
		case R.id.lin_person_phone:
			Uri uri = Uri.parse("tel:000-00000000");
			intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			break;
		case R.id.lin_person_aboutus:
			intent = new Intent(PersonListActivity.this,
					CommonWebActivity.class);
			// Uses the same request code 0, so a result 1 from the web page also closes this
			// screen.
			startActivityForResult(
					intent.putExtra("url",
							"http://www.run.example/mywap/info.html"), 0);
			break;
		case R.id.lin_person_version:
			getVersion();
			break;
		case R.id.tv_person_loginout:
			// Broadcasts the step-stop action first, then deletes the stored session and gift keys
			// one commit at a time; each commit writes synchronously before the next edit starts.
			Intent intent_stop = new Intent("org.corn.run.action.STEP_STOP");
			sendBroadcast(intent_stop);
			preferences.edit().remove("_USER_TOKEN").commit();
			preferences.edit().remove("_USER_NAME").commit();
			preferences.edit().remove("_USER_ID").commit();
			preferences.edit().remove("_FULL_NAME").commit();
			preferences.edit().remove("_SMS_CODE").commit();
			preferences.edit().remove("_GIFT_STATUS").commit();
			preferences.edit().remove("_GIFT_MONEY").commit();
			preferences.edit().remove("_GIFT_END_TIME").commit();
			preferences.edit().remove("_GIFT_DAYS_NUM").commit();
			preferences.edit().remove("_GIFT_SHOW_TEXT").commit();
			preferences.edit().remove("_ACTIVATE_STATUS").commit();
			preferences.edit().remove("_IS_GIFT_MONEY").commit();
			// 手势密码属于当前用户，退出时一并清除
			preferences.edit().remove("SET_SIGN").remove("USER_SIGN_PWD").commit();
			// Result code 2 marks this logout path, distinct from the result 1 set in
			// onActivityResult.
			setResult(2);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with result code 1 closes this screen, passing 1 on to its own
		// caller; every other pair is ignored.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 1:
				setResult(1);
				finish();
				break;
			default:
				break;
			}
		default:
			break;
		}

	}

	// 调接口，获取版本更新
	private void getVersion() {
		// The response is handled asynchronously, so getVersion returns before any dialog or toast
		// appears.
		PathMap map = new PathMap();
		map.put("type", "android");
		httpKit_version.get(PersonListActivity.this,
				"/System/AppUp/getAppUpinfo/alt/json", map, new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						// A response without show_data does nothing.
						if (result.get("show_data") != null) {
							PathMap show_data = result
									.getPathMap("show_data");
							lastest = show_data.getString("lastest");
							String[] version_internet = lastest.split("\\.");
							String[] version_location = getVersionName(
									PersonListActivity.this
											.getApplicationContext()).split(
									"\\.");
							// Versions are reduced to major*10 + minor, so "2.3" becomes 23 and
							// "2.4" becomes 24; only when the local number is smaller is an update
							// offered.
							int version_inter = Integer
									.parseInt(version_internet[0]) * 10
									+ Integer
											.parseInt(version_internet[1]);
							int version_locat = Integer
									.parseInt(version_location[0]) * 10
									+ Integer
											.parseInt(version_location[1]);
							if (version_locat < version_inter) {// 本地版本小于后台记录版本
								// url is saved before the dialog is built because the OK button
								// reads it when tapped.
								url = show_data.getString("updateurl");
								initVersionDialog(
										show_data.getString("lastest"),
										show_data.getString("desc"));
							} else {
								Toast.makeText(
										PersonListActivity.this,
										"当前版本为最新版本！",
										Toast.LENGTH_SHORT).show();
							}

						}
					}

					@Override
					public void fail(HttpError result) {

					}

				});
	}

	// 版本更新提示
	private void initVersionDialog(String versionName,
			String versionContent) {
		// Skipped when the activity is finishing, since showing a dialog on a finishing activity's
		// window can fail.
		if (!PersonListActivity.this.isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(
					PersonListActivity.this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// The window content is set after show(), because the dialog installs its own layout
			// when first shown and would replace one set earlier.
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.dialog_version);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and input, and the soft input
			// mode then asks for the keyboard to be shown.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_version_name = (TextView) window
					.findViewById(R.id.tv_version_name);
			tv_version_name.setText("最新版本:" + versionName);
			TextView tv_version_content = (TextView) window
					.findViewById(R.id.tv_version_content);
			tv_version_content.setText(versionContent);
			Button btn_version_ok = (Button) window
					.findViewById(R.id.btn_version_ok);
			btn_version_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Bundle bundle_version = new Bundle();
					// The APK target path is built from lastest, so version 2.4 becomes
					// run[2.4].apk in the external storage root; the path and the saved url go to
					// UpVersionService as extras.
					bundle_version.putString("appname", new File(Environment
							.getExternalStorageDirectory(), "run[" + lastest
							+ "].apk").getAbsolutePath());
					bundle_version.putString("url", url);
					startService(new Intent(getApplicationContext(),
							UpVersionService.class).putExtras(bundle_version));
				}

			});
			Button btn_version_cancel = (Button) window
					.findViewById(R.id.btn_version_cancel);
			btn_version_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * 获取应用本地版本号
	 */
	private String getVersionName(Context context) {
		// Falls back to "0.0" on a null name or any lookup failure, so the caller always gets a
		// string to split.
		String versionName = "0.0";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null) {
				return "0.0";
			}
		} catch (Exception e) {
		}

		return versionName;
	}
}
