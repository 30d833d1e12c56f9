/*
 * Personal center screen: shows the user's name and avatar from stored preferences, fetches
 * account figures from the server and routes taps to other screens. onCreate wires the views and
 * then calls getUserDetail. That method sends the stored token in a GET request and either fills
 * four value fields on status 200 or shows a login prompt on status 250. Several entries are
 * started for a result with request code 0. onActivityResult then either closes this screen and
 * passes result 2 back, or shows a success toast and reloads the figures on result 1.
 */
package com.ralterex.run.person;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.ralterex.run.PersonRankActivity;
import com.ralterex.run.R;
import com.ralterex.run.fund.ReceiveDaQianActivity;
import com.ralterex.run.happy.InvitationWebActivity;
import com.ralterex.run.login.NoticeListActivity;
import com.ralterex.run.login.PersonActivity;
import com.ralterex.run.login.PersonListActivity;
import com.ralterex.run.main.WealthDetailListActivity;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.user.UserOpinionActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

/**
 * 个人中心
 */
public class PersonCenterActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_person_title;                  // 标题
    private ImageView img_pserson_back;                // 返回
    private ImageView img_person_information;          // 最新消息
    private RequestQueue mQueue;
    /**
     * Stored user data; the token, full name and avatar URL are read from it.
     */
    private SharedPreferences preferences;
    private LinearLayout lin_person_update;            // 修改个人资料
    private CircleImageView img_person_head;           // 用户图像
    private TextView tv_person_name;                   // 用户名字
    private TextView tv_person_accumulate;             // 累积收益
    private TextView tv_person_all;                    // 账户总值
    private TextView tv_person_today;                  // 今日收益
    private LinearLayout lin_person_daqian;            // 我的大千
    private TextView tv_person_daqian;                 // 大千数量
    private LinearLayout lin_person_financing;         // 我的基金
    private LinearLayout lin_person_transaction;       // 基金交易记录
    private LinearLayout lin_person_account;           // 账户明细
    private LinearLayout person_rank;                  // 步数排行
    private LinearLayout person_request_friends;       // 邀请好友
    private LinearLayout lin_person_money_rang;        // 接收转账
    private LinearLayout lin_person_opinion;           // 帮助反馈
    private LinearLayout lin_person_setting;           // 设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);

        findView();
        getUserDetail();
    }

    private void findView() {
        // Queue shared with the image loader built below, so avatar downloads and data requests go
        // through the same queue.
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        preferences = Common.getSharedPreferences(getApplicationContext());

        tv_person_title = (TextView)findViewById(R.id.tv_person_title);
        tv_person_title.setText("个人中心");

        img_pserson_back = (ImageView)findViewById(R.id.img_pserson_back);
        img_pserson_back.setOnClickListener(this);

        img_person_information = (ImageView)findViewById(R.id.img_person_information);
        img_person_information.setOnClickListener(this);

        lin_person_update = (LinearLayout)findViewById(R.id.lin_person_update);
        lin_person_update.setOnClickListener(this);

        tv_person_accumulate = (TextView)findViewById(R.id.tv_person_accumulate);
        tv_person_all = (TextView)findViewById(R.id.tv_person_all);
        tv_person_today = (TextView)findViewById(R.id.tv_person_today);
        lin_person_daqian = (LinearLayout)findViewById(R.id.lin_person_daqian);
        lin_person_daqian.setOnClickListener(this);
        tv_person_daqian = (TextView)findViewById(R.id.tv_person_daqian);
        lin_person_financing = (LinearLayout)findViewById(R.id.lin_person_financing);
        lin_person_financing.setOnClickListener(this);
        lin_person_transaction = (LinearLayout)findViewById(R.id.lin_person_transaction);
        lin_person_transaction.setOnClickListener(this);
        lin_person_account = (LinearLayout)findViewById(R.id.lin_person_account);
        lin_person_account.setOnClickListener(this);
        lin_person_money_rang = (LinearLayout)findViewById(R.id.lin_person_money_rang);
        lin_person_money_rang.setOnClickListener(this);
        lin_person_opinion = (LinearLayout)findViewById(R.id.lin_person_opinion);
        lin_person_opinion.setOnClickListener(this);
        lin_person_setting = (LinearLayout)findViewById(R.id.lin_person_setting);
        lin_person_setting.setOnClickListener(this);
        person_rank = (LinearLayout)findViewById(R.id.person_rank);
        person_rank.setOnClickListener(this);
        person_request_friends = (LinearLayout)findViewById(R.id.person_request_friends);
    person_request_friends.setOnClickListener(this);

        tv_person_name = (TextView)findViewById(R.id.tv_person_name);
        // The name comes from stored preferences, not from the server response, so it changes only
        // when findView runs again in onCreate.
        tv_person_name.setText(preferences.getString("_FULL_NAME", ""));

        img_person_head = (CircleImageView)findViewById(R.id.img_person_head);
        // A non-empty stored avatar URL is loaded over the network, with the bundled head icon as
        // placeholder and error image; otherwise the icon is set directly.
        if (!preferences.getString("_USER_HEAD", "").equals("")) {
            img_person_head.setDefaultImageResId(R.drawable.icon_person_head);
            img_person_head.setErrorImageResId(R.drawable.icon_person_head);
            ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
            img_person_head.setImageUrl(preferences.getString("_USER_HEAD", ""), imageLoader);
        } else {
            img_person_head.setImageResource(R.drawable.icon_person_head);
        }
    }

    private void getUserDetail() {
        // The loading indicator started here is closed by stopLoadAndHide in both the success and
        // the error callback.
        startLoading();
        // The token is sent as the last path segment of the GET URL rather than as a form field.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://api.run-app.example/system/index.php/Client/MyCenterManage/MyCenterInfo/alt/json/token/" + preferences.getString("_USER_TOKEN", ""),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        stopLoadAndHide();
                        PathMap result = new PathMap(response);
                        // Only statuses 200 and 250 change the screen; any other status leaves the
                        // earlier values in place with no message.
                        if (result.getInt("status") == 200) {
                            if (result.get("show_data") != null) {
                                PathMap show_data = result.getPathMap("show_data");
                                tv_person_all.setText(show_data.getString("all_account_value"));
                                tv_person_today.setText(show_data.getString("interest_money_today"));
                                tv_person_accumulate.setText(show_data.getString("interest_money_all"));
                                // The four figures are shown as the server's strings, with no
                                // local formatting.
                                tv_person_daqian.setText(show_data.getString("allnum"));
                            }
                        } else if(result.getInt("status") == 250){
                            // Status 250 means the session needs a new login; the server's message
                            // becomes the dialog text.
                            initLoginDialog(result.getString("message"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopLoadAndHide();
                // Network or server errors only show a toast; the value fields keep their earlier
                // text.
                Toast.makeText(PersonCenterActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * Login prompt that shows the server message, with a cancel button and a confirm button that
     * opens the login screen for a result.
     */
    private void initLoginDialog(String login) {
        // Skipped while the activity is finishing, because showing a dialog on a closing activity
        // can fail with a window token error.
        if(!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // show() must come before setContentView on the window, since AlertDialog installs its
            // own layout when first shown and would replace the custom one.
            dialog.show();

            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(R.layout.dialog_login);
            window.setGravity(Gravity.CENTER);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Clearing these flags lets the dialog take focus and bring up the soft keyboard, as
            // the next line requests.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView tv_login_toast = (TextView)window.findViewById(R.id.tv_login_toast);
            tv_login_toast.setText(login);
            TextView tv_login_cancel = (TextView)window.findViewById(R.id.tv_login_cancel);
            tv_login_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView tv_login_ok = (TextView)window.findViewById(R.id.tv_login_ok);
            tv_login_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Request code 0 sends the login screen's result to onActivityResult below,
                    // where result 2 closes this screen and result 1 reloads the data.
                    startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_pserson_back:
                onBackPressed();
                break;
            case R.id.img_person_information:           // 最新消息
                // Analytics event recorded before the notice list opens.
                MobclickAgent.onEvent(this, "Page_SportNotification");
                startActivityForResult(new Intent(getApplicationContext(), NoticeListActivity.class), 0);
                break;
            case R.id.lin_person_update:                // 修改个人资料
                startActivityForResult(new Intent(getApplicationContext(), PersonActivity.class), 0);
                break;
            case R.id.lin_person_daqian:                // 我的大千
                // Entries started with plain startActivity return no result here, so coming back
                // from them does not reload the figures.
                startActivity(new Intent(getApplicationContext(), PersonMoneyActivity.class));
                break;
            case R.id.lin_person_financing:             // 我的基金
                startActivity(new Intent(getApplicationContext(), PersonFinancingActivity.class));
                break;
            case R.id.lin_person_transaction:           // 基金交易记录
                Intent intent = new Intent(getApplicationContext(),PersonDealActivity.class);
                startActivity(intent);
                break;
            case R.id.lin_person_account:               // 账户明细
                startActivity(new Intent(getApplicationContext(),WealthDetailListActivity.class ));
                break;
            case R.id.lin_person_money_rang:            // 接收转账
                startActivity(new Intent(getApplicationContext(), ReceiveDaQianActivity.class));
                break;
            case R.id.person_rank:  //步数排行
                startActivity(new Intent(this,PersonRankActivity.class));
                break;
            // Opens the invitation page; unlike notices and feedback, no analytics event is sent
            // for this entry.
            case R.id.person_request_friends:
                startActivity(new Intent(this, InvitationWebActivity.class));

                break;
            case R.id.lin_person_opinion:               // 意见反馈
                MobclickAgent.onEvent(this, "Page_MemberCenterFeedback");
                startActivityForResult(new Intent(getApplicationContext(), UserOpinionActivity.class), 0);
                break;
            case R.id.lin_person_setting:               // 设置
                startActivityForResult(new Intent(getApplicationContext(), PersonListActivity.class), 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by the notices, profile, feedback, settings and login screens,
        // so any of them returning 2 closes this screen and passes 2 on to whatever started it.
        if (requestCode == 0 && resultCode == 2) {
            setResult(2);
            finish();
        } else if (requestCode == 0 && resultCode == 1) {
            // Result 1 from any of those screens shows the update toast and fetches the account
            // figures again; other results are ignored.
            Toast.makeText(this, "更新成功", Toast.LENGTH_LONG).show();
            getUserDetail();
        }
    }
}
