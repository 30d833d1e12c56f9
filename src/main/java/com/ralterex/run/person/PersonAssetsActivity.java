/*
 * Shows the user's asset totals and a paged list of money records inside a pull-to-refresh list.
 * findView wires the views and fetches page 1. getAssetsList posts the stored token and page
 * number to the server; its callbacks fill the two totals, append the returned records to the
 * shared list and store the server's current and total page numbers. Scrolling to the last row
 * while current is below total moves to the next page and fetches again, and a pull-to-refresh
 * clears the list and starts over at page 1. A status of 250 opens a dialog that offers the login
 * screen.
 */
package com.ralterex.run.person;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.PersonAssetsAdapter;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonAssetsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private RequestQueue mQueue;
    private SharedPreferences preferences;
    private TextView tv_title;
    private ImageView img_back;
    private TextView tv_assets_total;           // 总资产
    private TextView tv_assets_now;             // 我的钱包
    private SwipeRefreshLayout swipe_container;
    private ListView lv_assets;
    private PersonAssetsAdapter personAssetsAdapter;
    /**
     * Backing list owned by this activity and handed to the adapter; responses append to it and
     * refresh clears it, so the adapter must be notified after each change.
     */
    private List<PathMap> list = new ArrayList<>();
    /**
     * One-based page number sent with the next request; it is raised before a load-more request
     * and lowered again when that request fails, but never below 1.
     */
    private int page_assets = 1;
    private int page_size_assets = 10;
    /**
     * Page counters as last reported by the server; both start at 1, so no load-more request
     * happens until a response reports a total above the current page.
     */
    private int total_assets = 1;
    private int current_assets = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_assets);
        findView();
    }

    private void findView() {
        preferences = Common.getSharedPreferences(getApplicationContext());
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();

        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText("购买");

        img_back = (ImageView)findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        tv_assets_total = (TextView)findViewById(R.id.tv_assets_total);
        tv_assets_now = (TextView)findViewById(R.id.tv_assets_now);

        swipe_container = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipe_container.setColorScheme(
                android.R.color.holo_orange_dark, android.R.color.holo_red_dark, android.R.color.holo_blue_dark,
                android.R.color.white);
        swipe_container.setOnRefreshListener(this);
        lv_assets = (ListView)findViewById(R.id.lv_assets);
        // The adapter holds this same list instance, so appending to list and calling
        // notifyDataSetChanged is enough to redraw the rows.
        personAssetsAdapter = new PersonAssetsAdapter(getApplicationContext(), list);
        lv_assets.setAdapter(personAssetsAdapter);
        lv_assets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
        lv_assets.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑到底部且还有下一页时加载更多
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Runs only when scrolling stops with the last row visible; with 10 rows
                    // loaded, position 9 being visible triggers the check.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // With total 3 and current 1, page_assets goes from 1 to 2 and page 2 is
                        // requested; once current reaches 3, no further requests are made.
                        if (current_assets < total_assets) {
                            page_assets++;
                            // The loading indicator started here is closed by stopLoadAndHide in
                            // either callback.
                            startLoading();
                            getAssetsList();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        getAssetsList();
    }

    private void getAssetsList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.run-app.example/system/index.php/Client/MyCenterManage/getCenterMoneyList/alt/json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The loading indicator and any pull-to-refresh spinner are closed before
                        // the response is parsed, whatever the status.
                        stopLoadAndHide();
                        swipe_container.setRefreshing(false);
                        PathMap result = new PathMap(response);
                        // Status 200 is success and 250 asks for a new login; any other value is
                        // handled like a failed load.
                        if(result.getInt("status") == 200) {
                            if (result.get("show_data") != null) {
                                PathMap show_data = result.getPathMap("show_data");
                                tv_assets_total.setText(show_data.getString("all_money"));
                                tv_assets_now.setText(show_data.getString("innowmoney"));
                                // Records are appended rather than replaced, so each page extends
                                // the list; a refresh empties the list first so page 1 is not
                                // duplicated.
                                list.addAll(show_data.getList("moneylist", PathMap.class));
                                personAssetsAdapter.notifyDataSetChanged();
                            }
                            if (result.get("page") != null) {
                                PathMap map_page = result.getPathMap("page");
                                // These two values decide whether the scroll listener may request
                                // another page.
                                total_assets = map_page.getInt("total");
                                current_assets = map_page.getInt("current");
                                personAssetsAdapter.notifyDataSetChanged();
                            }
                        } else if(result.getInt("status") == 250){
                            initLoginDialog(result.getString("message"));
                        } else {
                            // Undoes the page advance made by the scroll listener so the same page
                            // is asked for on the next scroll; page 1 is never lowered to 0.
                            if (page_assets != 1) {
                                page_assets--;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopLoadAndHide();
                swipe_container.setRefreshing(false);
                // Same rollback as for an unsuccessful status: after a failed page 2 request,
                // page_assets returns to 1, and the next scroll to the bottom asks for page 2
                // again.
                if (page_assets != 1) {
                    page_assets--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("page", page_assets + "");
                map.put("page_size", page_size_assets + "");
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    private void initLoginDialog(String login) {
        // Skipped while the activity is finishing, because showing a dialog on a closing activity
        // can fail with a window token error.
        if(!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // show() comes before setContentView on the window because AlertDialog installs its
            // own layout when first shown, which would replace the custom one.
            dialog.show();

            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(R.layout.dialog_login);
            window.setGravity(Gravity.CENTER);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Clearing these flags lets the dialog take focus and bring up the soft keyboard,
            // which the next line asks to make visible.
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
                    startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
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
        }
    }

    @Override
    public void onRefresh() {
        // Restarts at page 1 and empties the list before fetching, so page 1 is not appended after
        // older rows; total and current are overwritten by the response.
        page_assets = 1;
        list.clear();
        personAssetsAdapter.notifyDataSetChanged();
        getAssetsList();
    }
}
