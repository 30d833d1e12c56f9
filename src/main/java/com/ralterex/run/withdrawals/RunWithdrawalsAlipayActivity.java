/*
 * Screen for requesting a cash withdrawal to an Alipay account. On creation it binds the views and
 * fetches the user's previously used Alipay accounts. Their "value" strings fill a picker that can
 * copy one account into both account fields. Submitting first runs checkSubMit, then posts the
 * amount and the confirmed account with the stored user token. A 200 status opens a result dialog
 * whose dismissal sets result code 1 and finishes the activity. Both requests go through one
 * Volley queue, and every response or error callback calls stopLoadAndHide.
 */
package com.ralterex.run.withdrawals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.PickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提现支付宝
 */
public class RunWithdrawalsAlipayActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img_back;
    private TextView tv_title;

    private EditText tv_withdrawals_zfb_id;//支付宝账号
    private EditText tv_withdrawals_zfb_id2;//确认账号
    private EditText tv_withdrawals_zfb_price;//提现金额

    private ImageView img_withdrawals_zfb_id;//选择支付宝账户

    private TextView tv_withdrawals_zfb_ok;//提交

    /**
     * Queue obtained from VolleyOnly in findView; both the account-history and the submit requests
     * are added to it.
     */
    private RequestQueue mQueue;
    /**
     * Source of the login token, read under _USER_TOKEN for each request's parameters.
     */
    private SharedPreferences preferences;

    /**
     * Raw account records from the history response, in server order.
     */
    private List<PathMap> list_bank_zhifubao = new ArrayList<>();
    /**
     * Picker strings, index-aligned with list_bank_zhifubao: entry i is record i's "value".
     */
    private List<String> list_bank_zhifubao_str = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals_zfb);

        // Must run before getAlipayList, whose callbacks use mQueue, preferences and the picker
        // icon set up here.
        findView();

        getAlipayList();
    }

    /**
     * 初始化视图
     */
    private void findView() {
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();

        preferences = Common.getSharedPreferences(getApplicationContext());

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("转出到支付宝");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        tv_withdrawals_zfb_id = (EditText) findViewById(R.id.tv_withdrawals_zfb_id);
        img_withdrawals_zfb_id = (ImageView) findViewById(R.id.img_withdrawals_zfb_id);
        img_withdrawals_zfb_id.setOnClickListener(this);

        tv_withdrawals_zfb_id2 = (EditText) findViewById(R.id.tv_withdrawals_zfb_id2);
        tv_withdrawals_zfb_price = (EditText) findViewById(R.id.tv_withdrawals_zfb_price);
        tv_withdrawals_zfb_ok = (TextView) findViewById(R.id.tv_withdrawals_zfb_ok);
        tv_withdrawals_zfb_ok.setOnClickListener(this);
    }

    /**
     * 获取支付宝账户列表
     */
    private void getAlipayList() {
        // Paired with stopLoadAndHide in both the success and the error callback.
        startLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.runapp.example/system/index.php/ShoppingMall/BlankExpend/getAccountsHistory/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopLoadAndHide();
                PathMap pathMap = new PathMap(response);
                // Only status 200 counts as success; any other status shows the server's message
                // as a toast.
                if (pathMap.getInt("status") == 200) {

                    // Without show_data the lists stay empty and the picker icon keeps its layout
                    // visibility.
                    if (pathMap.get("show_data") != null) {
                        PathMap show_data = pathMap.getPathMap("show_data");
                        // Records are appended, so each call adds to whatever earlier calls
                        // loaded.
                        list_bank_zhifubao.addAll(show_data.getList("zfb", PathMap.class));

                        for (int i = 0; i < list_bank_zhifubao.size(); i++) {
                            list_bank_zhifubao_str.add(list_bank_zhifubao.get(i).getString("value"));
                        }

                        // The icon appears only when at least one account came back; INVISIBLE
                        // hides it but keeps its space in the layout.
                        if (list_bank_zhifubao.size() != 0) {
                            img_withdrawals_zfb_id.setVisibility(View.VISIBLE);
                        } else {
                            img_withdrawals_zfb_id.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(RunWithdrawalsAlipayActivity.this, pathMap.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                stopLoadAndHide();
                Toast.makeText(RunWithdrawalsAlipayActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // An empty string is sent when no token is stored.
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back://返回
                onBackPressed();
                break;
            case R.id.img_withdrawals_zfb_id://选择支付宝
                // The list is still empty if the fetch failed or has not answered yet, so the
                // toast covers both cases.
                if (list_bank_zhifubao_str.size() != 0) {
                    initZhifubaoDialog();
                } else {
                    Toast.makeText(RunWithdrawalsAlipayActivity.this, "没有找到提现支付宝记录！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_withdrawals_zfb_ok://提交
                // Nothing is sent unless every input check passes; a failed check has already
                // shown its own toast.
                if (checkSubMit()) {
                    subMitWithdrawals();
                }

                break;
        }
    }

    /**
     * 提交申请
     */
    private void subMitWithdrawals() {
        // Paired with stopLoadAndHide in both callbacks of this request.
        startSubmit();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.runapp.example/system/index.php/ShoppingMall/BlankExpend/addBlankExpend/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopLoadAndHide();
                PathMap pathMap = new PathMap(response);
                // On success the server message goes into a dialog that closes this screen. On
                // failure the form stays open with a toast, so the user can retry.
                if (pathMap.getInt("status") == 200) {
                    initReceiveDialog(pathMap.getString("message"));
                } else {
                    Toast.makeText(RunWithdrawalsAlipayActivity.this, pathMap.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                stopLoadAndHide();
                Toast.makeText(RunWithdrawalsAlipayActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                // Amount is sent as the raw field text, without trimming.
                map.put("price", tv_withdrawals_zfb_price.getText().toString());
                map.put("type", "zfb");//zfb支付宝
                // The account is sent from the confirmation field as blank_title; checkSubMit has
                // already required it to match the first field after trimming.
                map.put("blank_title", tv_withdrawals_zfb_id2.getText().toString());
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * 提现申请dialog
     */
    private void initReceiveDialog(String message) {
        // Skips building a dialog for a screen that is already closing.
        if (!this.isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // show() comes first so the AlertDialog installs its own layout before the window
            // content is replaced with dialog_tixian.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_tixian);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clearing these flags lets the dialog window take focus and work with the input
            // method; the soft-input mode asks for the keyboard to be shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            final TextView tv_tixian_toast = (TextView) window.findViewById(R.id.tv_tixian_toast);
            final TextView tv_tixian_ok = (TextView) window.findViewById(R.id.tv_tixian_ok);
            tv_tixian_toast.setText(message);

            tv_tixian_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Any dismissal runs this, whether from the OK button, an outside touch or back, so
            // the activity returns result 1 and closes once the dialog is gone.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(1);
                    finish();
                }
            });
        }
    }

    /**
     * 检查输入
     *
     * @return tag
     */
    private boolean checkSubMit() {
        boolean tag = false;
        // Checks run in order and stop at the first failure, so at most one toast appears; e.g. an
        // empty first field is reported even if the amount is also blank.
        if (tv_withdrawals_zfb_id.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入支付宝账户", Toast.LENGTH_SHORT).show();
        } else if (tv_withdrawals_zfb_id2.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请确认支付宝账户", Toast.LENGTH_SHORT).show();
        } else if (!tv_withdrawals_zfb_id.getText().toString().trim().equals(tv_withdrawals_zfb_id2.getText().toString().trim())) {
            Toast.makeText(this, "两次账号输入不一致", Toast.LENGTH_SHORT).show();
        } else if (tv_withdrawals_zfb_price.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
        } else {
            tag = true;
        }
        return tag;
    }

    /**
     * 支付宝弹窗
     */
    private void initZhifubaoDialog() {
        // Same guard as the result dialog: no picker is built for a finishing activity.
        if (!this.isFinishing()) {

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_bank_list);
            // Bottom-anchored and full width, with height following the picker content.
            window.setGravity(Gravity.BOTTOM);
            // 设置大小
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PickerView pv_period = (PickerView) window.findViewById(R.id.pv_period);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            final TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
            // 设置数据
            pv_period.setData(list_bank_zhifubao_str);
            // 选择回调
            pv_period.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(final String text) {
                    tv_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv_withdrawals_zfb_id.setText(text);
                            // Both fields get the same text, so the match check in checkSubMit
                            // passes.
                            tv_withdrawals_zfb_id2.setText(text);
                            dialog.dismiss();
                        }
                    });
                }
            });
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Assigned after the select callback is registered, so it stays in place until a later
            // onSelect replaces it. It copies the middle entry, index size / 2: index 2 of 5
            // entries, or index 2 of 4. The list is non-empty here because onClick opens this
            // dialog only when it has entries.
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_withdrawals_zfb_id.setText(list_bank_zhifubao_str.get(list_bank_zhifubao_str.size() / 2));
                    tv_withdrawals_zfb_id2.setText(list_bank_zhifubao_str.get(list_bank_zhifubao_str.size() / 2));
                    dialog.dismiss();
                }
            });
        }
    }
}
