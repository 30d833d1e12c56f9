/*
 * Shows the signed-in user's policy orders as a paged, pull-to-refresh list and lets the user
 * open, buy, confirm or delete each one. onCreate sets up views and listeners in findView, then
 * getPolicyList fetches one page with the stored token and appends its OrderList entries to the
 * list the adapter shows. The fields page, current and total are shared by the fetch callback, the
 * load-more listener and every reload path. A refresh, a successful delete or a qualifying child
 * result resets page to 1 and clears the list before fetching again. Adapter button callbacks and
 * row clicks copy fields of the chosen entry into a Bundle for the next screen.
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.WithdrawalsAdapter;
import com.ralterex.run.product.RunProductBuyActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.PullToRefreshLayout;
import com.ralterex.run.util.listview.PullableListView;
import com.ralterex.run.withdrawals.RunWithdrawalsOrderDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that is also the click listener for the back arrow; onClick dispatches on the view id.
 */
public class UserPolicyActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title, tv_user_policy;
    private ImageView img_back;

    private PullToRefreshLayout pullToRefreshLayout;
    private PullableListView listView;
    /**
     * Backing store handed by reference to the adapter, so every add or clear is followed by
     * notifyDataSetChanged; entries are appended page by page and indexed by adapter position.
     */
    private List<PathMap> list = new ArrayList<>();
    private WithdrawalsAdapter adapter;
    /**
     * Page number sent in the next request; it is incremented before a load-more fetch and
     * decremented again when that fetch fails, never going below 1.
     */
    private int page = 1;
    private int page_size = 10;
    /**
     * total and current are the page count and page index last reported by the server. Both start
     * at 1, so load-more stays off until a response says more pages exist (1 < 1 is false).
     */
    private int total = 1;
    private int current = 1;

    /**
     * Shared Volley queue and preferences; both are assigned in findView and read by
     * getPolicyList, so findView must run first.
     */
    private RequestQueue mQueue;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);

        // Must precede the fetch because getPolicyList uses mQueue, preferences, the adapter and
        // the refresh layout set up there.
        findView();

        getPolicyList();
    }

    /**
     * Sends a GET for the current page with the saved token, or an empty string if none is stored,
     * in the URL path. On status 200 it ends the refresh and load indicators, appends entries,
     * shows the hint text and sets load-more visibility from the page block.
     */
    private void getPolicyList() {
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, "https://api.service.example/system/index.php/Client/MyCenterManage/clientOrderList/alt/json/token/" + preferences.getString("_USER_TOKEN", "") + "/page/" + page + "/page_size/" + page_size, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                PathMap result = new PathMap(s);
                // Status 200 is success and 250 asks the user to log in; any other status, or a
                // network error, shows a toast.
                if (result.getInt("status") == 200) {
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    listView.finishLoading();
                    if (result.get("show_data") != null) {
                        PathMap show_data = result.getPathMap("show_data");
                        if (show_data.get("OrderList") != null) {
                            // Appends rather than replaces so load-more pages accumulate; callers
                            // that want a fresh list clear it before fetching.
                            list.addAll(show_data.getList("OrderList", PathMap.class));
                        }
                        tv_user_policy.setText(show_data.getString("text_tishi"));
                    } else {
                        // Without show_data there is nothing more to load, though the page block
                        // below can still turn load-more back on.
                        listView.setLoadmoreVisible(false);
                    }
                    if (result.get("page") != null) {
                        PathMap map_page = result.getPathMap("page");
                        total = map_page.getInt("total");
                        current = map_page.getInt("current");
                        // Example: total 3 and current 2 keep load-more visible; after page 3
                        // arrives current equals total and it is hidden.
                        if (current < total) {
                            listView.setLoadmoreVisible(true);
                        } else {
                            listView.setLoadmoreVisible(false);
                        }
                    } else {
                        listView.setLoadmoreVisible(false);
                    }
                    adapter.notifyDataSetChanged();
                } else if (result.getInt("status") == 250) {
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    listView.finishLoading();
                    // Undoes the increment done by onLoad so the next load-more retries the same
                    // page; page 1 is left as is.
                    if (page != 1) {
                        page--;
                    }
                    // Status 250 opens a dialog offering login instead of a toast, using the
                    // server message as its text.
                    initLoginDialog(result.getString("message"));
                } else {
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    listView.finishLoading();
                    if (page != 1) {
                        page--;
                    }
                    Toast.makeText(UserPolicyActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                listView.finishLoading();
                if (page != 1) {
                    page--;
                }
                // Any Volley error, such as no connection, a timeout or an HTTP error status, ends
                // here with a fixed network message.
                Toast.makeText(UserPolicyActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        });
        // Volley sends the request off the main thread and delivers both listeners on the main
        // thread, so they can update views directly.
        mQueue.add(stringRequest);
    }

    /**
     * Shows a centered dialog with a transparent background and the given message. OK opens the
     * login screen with request code 0, and Cancel only dismisses. Nothing is shown while the
     * activity is finishing, so no dialog is attached to a window that is going away.
     */
    private void initLoginDialog(String login) {
        if (!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its content is set because the custom layout is applied
            // to the window that show creates.
            dialog.show();

            Window window = dialog.getWindow();

            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(R.layout.dialog_login);
            window.setGravity(Gravity.CENTER);

            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Clearing these flags lets the dialog window take focus and keyboard input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
            tv_login_toast.setText(login);

            TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
            tv_login_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
            tv_login_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Request code 0 together with a result code of 1 or 3 from the login screen
                    // reloads the list in onActivityResult.
                    startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
                }
            });
        }
    }

    /**
     * Binds views, creates the adapter over list, and installs the adapter, row, refresh and
     * load-more listeners; it is called once from onCreate.
     */
    private void findView() {
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        preferences = Common.getSharedPreferences(getApplicationContext());

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("保单列表");

        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        tv_user_policy = (TextView) findViewById(R.id.tv_user_policy);

        listView = (PullableListView) findViewById(R.id.content_view);
        adapter = new WithdrawalsAdapter(getApplicationContext(), list);
        listView.setAdapter(adapter);

        // Hidden until the first response reports more pages.
        listView.setLoadmoreVisible(false);
        adapter.notifyDataSetChanged();

        // Adapter button callback: type 0 opens the buy screen, and type 1 opens either the
        // not-yet-effective notice or the confirm screen. Type 2 opens the order detail and type 3
        // the delete prompt; position indexes list.
        adapter.setOnClickWithdrawals(new WithdrawalsAdapter.OnClickWithdrawals() {
            @Override
            public void onclick(int type, int position) {
                Bundle bundle = new Bundle();

                switch (type) {
                    case 0:
                        bundle.putString("title", list.get(position).getString("cpname"));
                        bundle.putString("miaoshu", list.get(position).getString("miaoshu"));
                        bundle.putString("value", list.get(position).getString("value"));
                        bundle.putString("OrderId", list.get(position).getString("orderId"));
                        bundle.putString("Rurl", list.get(position).getString("Rurl"));

                        // The buy screen receives the entry's product title, description, price,
                        // order id and Rurl.
                        startActivityForResult(new Intent(getApplicationContext(), RunProductBuyActivity.class).putExtras(bundle), 0);
                        break;
                    case 1:
                        // A goto_ok value of N shows a notice dialog instead of opening the
                        // confirm screen.
                        if (list.get(position).getString("goto_ok").equals("N")) {
                            initReceiveDialog(position);
                        } else {
                            bundle.putString("goto_ok", list.get(position).getString("goto_ok"));
                            bundle.putString("endqitime", list.get(position).getString("endqitime"));
                            bundle.putString("identity", list.get(position).getString("identity"));
                            bundle.putString("contact_tel", list.get(position).getString("contact_tel"));

                            startActivityForResult(new Intent(getApplicationContext(), UserPolicyConfirmActivity.class).putExtras(bundle), 0);
                        }
                        break;
                    case 2:
                        bundle.putString("user_name", list.get(position).getString("collect_name"));
                        // A sex value of M maps to one label, and any other value maps to the
                        // other.
                        bundle.putString("user_sex", list.get(position).getString("sex").equals("M") ? "男" : "女");
                        bundle.putString("birthday", list.get(position).getString("birthday"));
                        bundle.putString("user_idcard", list.get(position).getString("id_number"));
                        bundle.putString("user_phone", list.get(position).getString("contact_tel"));
                        bundle.putString("product_title", list.get(position).getString("cpname"));
                        bundle.putString("product_price", list.get(position).getString("value"));
                        bundle.putString("product_id", list.get(position).getString("PolicyNo"));
                        bundle.putString("pay_time", list.get(position).getString("pay_time"));
                        bundle.putString("order_status", list.get(position).getString("status"));
                        bundle.putString("order_sign_isok", list.get(position).getString("sign_isok"));
                        bundle.putString("product_period", list.get(position).getString("qijian"));

                        bundle.putString("title", list.get(position).getString("cpname"));
                        bundle.putString("miaoshu", list.get(position).getString("miaoshu"));
                        bundle.putString("value", list.get(position).getString("value"));
                        bundle.putString("OrderId", list.get(position).getString("orderId"));
                        bundle.putString("Rurl", list.get(position).getString("Rurl"));

                        startActivityForResult(new Intent(getApplicationContext(), RunWithdrawalsOrderDetailActivity.class).putExtras(bundle), 0);
                        break;
                    case 3:
                        initDeleteDialog(position);
                        break;
                }
            }
        });
        // A plain row click opens the same detail screen with the same extras as adapter type 2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Bundle bundle = new Bundle();
                bundle.putString("user_name", list.get(position).getString("collect_name"));
                bundle.putString("user_sex", list.get(position).getString("sex").equals("M") ? "男" : "女");
                bundle.putString("birthday", list.get(position).getString("birthday"));
                bundle.putString("user_idcard", list.get(position).getString("id_number"));
                bundle.putString("user_phone", list.get(position).getString("contact_tel"));
                bundle.putString("product_title", list.get(position).getString("cpname"));
                bundle.putString("product_price", list.get(position).getString("value"));
                bundle.putString("product_id", list.get(position).getString("PolicyNo"));
                bundle.putString("pay_time", list.get(position).getString("pay_time"));
                bundle.putString("order_status", list.get(position).getString("status"));
                bundle.putString("order_sign_isok", list.get(position).getString("sign_isok"));
                bundle.putString("product_period", list.get(position).getString("qijian"));

                bundle.putString("title", list.get(position).getString("cpname"));
                bundle.putString("miaoshu", list.get(position).getString("miaoshu"));
                bundle.putString("value", list.get(position).getString("value"));
                bundle.putString("OrderId", list.get(position).getString("orderId"));
                bundle.putString("Rurl", list.get(position).getString("Rurl"));

                startActivityForResult(new Intent(getApplicationContext(), RunWithdrawalsOrderDetailActivity.class).putExtras(bundle), 0);
            }
        });

        // Set before getPolicyList is first called from onCreate, so the response callbacks can
        // always reach it.
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A pull refresh restarts from page 1 and empties the list before fetching, so the
                // append in getPolicyList does not duplicate entries.
                page = 1;
                list.clear();
                adapter.notifyDataSetChanged();

                getPolicyList();
            }
        });

        listView.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad(PullableListView pullableListView) {
                // Asks for the next page only while the last response reported current below
                // total; otherwise the footer is hidden.
                if (current < total) {
                    page++;
                    getPolicyList();
                } else {
                    listView.setLoadmoreVisible(false);
                }
            }
        });
    }

    /**
     * Dialog for a chosen order. When goto_ok is N it sets a notice text and hides OK, leaving
     * Cancel. Both buttons only dismiss it.
     */
    private void initReceiveDialog(final int position) {
        if (!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            Window window = dialog.getWindow();

            window.setContentView(R.layout.dialog_withdrawals);

            window.setGravity(Gravity.CENTER);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            TextView tv_withdrawals_toast = (TextView) window.findViewById(R.id.tv_withdrawals_toast);

            TextView tv_withdrawals_cancel = (TextView) window.findViewById(R.id.tv_withdrawals_cancel);

            TextView tv_withdrawals_ok = (TextView) window.findViewById(R.id.tv_withdrawals_ok);

            if (list.get(position).getString("goto_ok").equals("N")) {
                tv_withdrawals_toast.setText("该订单明日凌晨生效，生效后方可申请退保");
                tv_withdrawals_ok.setVisibility(View.GONE);
            }

            tv_withdrawals_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            tv_withdrawals_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks for confirmation before deleting; OK dismisses the dialog and calls deletePolicy with
     * the same position.
     */
    private void initDeleteDialog(final int position) {
        if (!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            Window window = dialog.getWindow();

            window.setContentView(R.layout.dialog_withdrawals_delete);

            window.setGravity(Gravity.CENTER);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            TextView tv_withdrawals_toast = (TextView) window.findViewById(R.id.tv_withdrawals_toast);
            tv_withdrawals_toast.setText("是否删除保单");

            TextView tv_withdrawals_cancel = (TextView) window.findViewById(R.id.tv_withdrawals_cancel);

            TextView tv_withdrawals_ok = (TextView) window.findViewById(R.id.tv_withdrawals_ok);

            tv_withdrawals_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            tv_withdrawals_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deletePolicy(position);
                }
            });
        }
    }

    /**
     * POSTs the token and the entry's identity, and shows the server message as a toast whatever
     * the status. On status 200 the list is reloaded from page 1 so the removed order disappears.
     */
    private void deletePolicy(final int position) {
        // startSubmit begins a progress state that stopLoadAndHide ends in both the success and
        // the error callback.
        startSubmit();
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, "https://api.service.example/system/index.php/Client/MyCenterManage/clientOrderDelete/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                stopLoadAndHide();
                PathMap result = new PathMap(s);
                Toast.makeText(UserPolicyActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();

                if (result.getInt("status") == 200) {
                    page = 1;
                    list.clear();
                    adapter.notifyDataSetChanged();
                    getPolicyList();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                stopLoadAndHide();
                Toast.makeText(UserPolicyActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("identity", list.get(position).getString("identity"));

                return map;
            }
        };

        mQueue.add(stringRequest);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child screen here is started with request code 0. Only result codes 1 or 3 trigger
        // a reload; any other result leaves the list unchanged.
        if (requestCode == 0 && (resultCode == 1 || resultCode == 3)) {
            page = 1;
            list.clear();
            adapter.notifyDataSetChanged();

            getPolicyList();
        }
    }
}
