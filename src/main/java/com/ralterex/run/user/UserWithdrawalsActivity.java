/*
 * Shows a withdrawals screen: three earnings totals at the top and a paged list of withdrawal
 * records below, fetched with the stored user token. getRecordDetail is the only loader. It runs
 * on create, on pull-to-refresh, on load-more, and when a launched screen returns result code 1.
 * The fields page, total and current drive paging. Refresh paths reset page to 1 and clear list
 * first, load-more raises page only while current < total, and each failure path steps page back
 * by one. A status 250 reply opens a login prompt.
 */
package com.ralterex.run.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.UserWithdrawalsAdapter;
import com.ralterex.run.main.CalculatorActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.FreeScrollView;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.util.listview.PullableListView;
import com.ralterex.run.withdrawals.RunWithdrawalsMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户提现记录
 */
public class UserWithdrawalsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Source of the "_USER_TOKEN" value that goes into every list request and every item's detail
     * path; missing tokens become an empty string.
     */
    private SharedPreferences preferences;
    private ImageView img_back;
    private TextView tv_title;
    private FreeScrollView scrollView;

    private UserWithdrawalsAdapter withdrawalsAdapter;//listView适配器
    private PullToRefreshLayout pullToRefreshLayout;
    private PullableListView listView;
    /**
     * Shared with the adapter by reference; each successful page is appended here, so only the
     * refresh paths empty it.
     */
    private List<PathMap> list = new ArrayList<>();
    private RequestQueue mQueue;
    /**
     * page is the next page to request and page_size is fixed at 10; total and current come from
     * the last reply's page block and both start at 1, so load-more stays off until a reply
     * reports more pages.
     */
    private int page = 1, page_size = 10, total = 1, current = 1;

    private TextView tv_withwardals_total_reward;//总收益
    private TextView tv_withwardals_policy_1;//可取现的收益
    private TextView tv_withwardals_policy_2;//已取现的收益
    private ImageView img_withwardals_calculator;//收益计算器
    private TextView tv_main_withdrawals;//立即提现

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_withdrawals);

        // findView must run first, because getRecordDetail uses the queue, preferences, adapter
        // and refresh layout it sets up.
        findView();
        getRecordDetail();
    }

    private void findView() {
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        preferences = Common.getSharedPreferences(getApplicationContext());

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("收益提现");

        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        scrollView = (FreeScrollView) findViewById(R.id.scrollView);

        tv_withwardals_total_reward = (TextView) findViewById(R.id.tv_withwardals_total_reward);
        tv_withwardals_policy_1 = (TextView) findViewById(R.id.tv_withwardals_policy_1);
        tv_withwardals_policy_2 = (TextView) findViewById(R.id.tv_withwardals_policy_2);


        img_withwardals_calculator = (ImageView) findViewById(R.id.img_withwardals_calculator);
        img_withwardals_calculator.setOnClickListener(this);

        tv_main_withdrawals = (TextView) findViewById(R.id.tv_main_withdrawals);
        tv_main_withdrawals.setOnClickListener(this);

        //==========LISTVIEW数据
        listView = (PullableListView) findViewById(R.id.content_view);
        withdrawalsAdapter = new UserWithdrawalsAdapter(this, list);
        listView.setAdapter(withdrawalsAdapter);
        // Load-more stays hidden until a reply's page block shows current < total.
        listView.setLoadmoreVisible(false);
        withdrawalsAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                b.putString("title", "数据明细");
                // The detail path joins the token and the tapped row's identity, with position
                // used directly as the index into list.
                b.putString("url", "/Client/MyCenterManage/GetInterestHtml/token/" +
                        preferences.getString("_USER_TOKEN", "") + "/identity/" +
                        list.get(position).getString("identity"));
                startActivity(new Intent(getApplicationContext(), CommonWebActivity.class).
                        putExtras(b));
            }
        });

        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Going back to page 1 and clearing rows before the request means the reply fills
                // an empty list instead of adding duplicates.
                page = 1;
                list.clear();
                withdrawalsAdapter.notifyDataSetChanged();
                getRecordDetail();
            }
        });

        //上拉加载监听
        listView.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad(PullableListView pullableListView) {
                // A new page is requested only when the last reply reported more; e.g. current 2
                // and total 3 sets page to 3, while current 3 of 3 just hides the footer.
                if (current < total) {
                    page += 1;
                    getRecordDetail();
                } else {
                    listView.setLoadmoreVisible(false);
                }
            }
        });
    }

    /* 收益提现记录 */
    private void getRecordDetail() {
        // Each startLoading is matched by stopLoadAndHide at the top of both callbacks, so the
        // indicator ends on success, server error and network error alike.
        startLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://api.withdraw.example/system/index.php/Client/MyCenterManage/getInterestList/alt/json/token/" +
                preferences.getString("_USER_TOKEN", "") + "/page/" + page + "/page_size/" + page_size,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        stopLoadAndHide();
                        // The raw body is parsed into a PathMap; the status field decides which of
                        // three branches runs.
                        PathMap object = new PathMap(s);
                        // Only status 200 finishes both refresh and load-more as succeeded; any
                        // other status counts as a failure.
                        if (object.getInt("status") == 200) {
                            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            listView.finishLoading();

                            // With no show_data, the request is still reported as succeeded but
                            // the totals and rows stay as they were.
                            if (object.get("show_data") != null) {
                                PathMap show_data = object.getPathMap("show_data");

                                tv_withwardals_total_reward.setText(show_data.getString("all_interest_money"));
                                tv_withwardals_policy_1.setText(show_data.getString("can_pay_money"));
                                tv_withwardals_policy_2.setText(show_data.getString("pay_money"));

                                if (show_data.get("move_record_list") != null) {
                                    //添加到list
                                    list.addAll(show_data.getList("move_record_list", PathMap.class));
                                    //处理分页
                                    if (object.get("page") != null) {
                                        PathMap map_page = object.getPathMap("page");
                                        // total and current are overwritten only when the reply
                                        // carries a page block; otherwise they keep their previous
                                        // values.
                                        total = map_page.getInt("total");
                                        current = map_page.getInt("current");
                                        //判断是否上拉加载
                                        if (current < total) {
                                            listView.setLoadmoreVisible(true);
                                        } else {
                                            listView.setLoadmoreVisible(false);
                                        }
                                    } else {//分页为空
                                        // With no page block, load-more is turned off even if an
                                        // earlier reply had offered it.
                                        listView.setLoadmoreVisible(false);
                                    }
                                    //刷新adapter
                                    withdrawalsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (object.getInt("status") == 250) {//提示登录
                            // Undoes the increment made in onLoad, so the next load-more asks for
                            // the same page again; page never drops below 1.
                            if (page != 1) {
                                page -= 1;
                            }
                            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            listView.finishLoading();
                            // The server's message becomes the prompt text, and its confirm button
                            // opens the login screen.
                            initLoginDialog(object.getString("message"));
                        } else {
                            if (page != 1) {
                                page -= 1;
                            }
                            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            listView.finishLoading();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley calls this on network or HTTP failure; the toast asks the user to check
                // the connection, then paging is rolled back as in the failed-status branch.
                stopLoadAndHide();
                Toast.makeText(UserWithdrawalsActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
                if (page != 1) {
                    page -= 1;
                }
                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                listView.finishLoading();
            }
        });
        // The request runs asynchronously, and Volley delivers both callbacks on the main thread,
        // so they can touch views directly.
        mQueue.add(stringRequest);
    }

    private void initLoginDialog(String string) {
        // No dialog is built while the activity is finishing, so the prompt never attaches to a
        // window that is going away.
        if (!UserWithdrawalsActivity.this.isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(UserWithdrawalsActivity.this).create();
            dialog.setCanceledOnTouchOutside(true);
            // The window is set up after show(), once the dialog has created it, and its content
            // is then replaced with the login layout.
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(R.layout.dialog_login);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clearing these two flags lets the dialog window take focus and input-method focus;
            // the next line asks for the soft keyboard to be visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
            tv_login_toast.setText(string);

            TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
            tv_login_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
            tv_login_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Request code 0 is the same one the withdrawals screen uses, so a login that
                    // returns result code 1 also triggers a full reload.
                    startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;

            case R.id.img_withwardals_calculator:
                startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                break;

            case R.id.tv_main_withdrawals:
                startActivityForResult(new Intent(getApplicationContext(),
                        RunWithdrawalsMainActivity.class), 0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launched screens use request code 0; result code 1 scrolls back to the top and
        // reloads from page 1 with an emptied list.
        if (requestCode == 0 && resultCode == 1) {
            scrollView.fullScroll(View.FOCUS_UP);
            page = 1;
            list.clear();
            withdrawalsAdapter.notifyDataSetChanged();
            getRecordDetail();
        }
    }

}
