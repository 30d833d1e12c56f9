/*
 * Lets a signed-in user withdraw money to a bank card. On create, one POST with the stored user
 * token fetches the bank names for the bank picker and previously used card numbers for the
 * card-number picker. The picked bank fills bank_name and bank_id, and the text fields supply the
 * holder, card number and amount. Once checkSubMit passes, a second POST sends the withdrawal. On
 * success a message dialog is shown, and closing it finishes the activity with result code 1.
 */
package com.ralterex.run.withdrawals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 转出到银行卡
 */
public class RunWithdrawalsBankActivity extends BaseActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private ImageView img_back,img_withdrawals_bank_id;
    private TextView tv_title, tv_withdrawals_bank_bankname,
            tv_withdrawals_bank_ok;
    private LinearLayout lin_bank_type;
    private EditText tv_withdrawals_bank_id, tv_withdrawals_bank_price, tv_withdrawals_bank_username;
    /**
     * Raw bank entries from the server's "blank_list". Each is read by "blankname" for display and
     * "identity" for the id sent on submit.
     */
    private List<PathMap> list_bank = new ArrayList<>();
    /**
     * Display names kept in the same order as list_bank, so they can be handed to the picker as
     * plain strings.
     */
    private List<String> list_bank_str = new ArrayList<>();
    /**
     * Entries from the server's "bank" array, whose "value" strings are offered as card numbers to
     * reuse.
     */
    private List<PathMap> list_bank_id = new ArrayList<>();
    private List<String> list_bank_id_str = new ArrayList<>();
    private RequestQueue mQueue;
    /**
     * Both stay empty until a bank is confirmed in the bank dialog; checkSubMit refuses to submit
     * while bank_id is empty.
     */
    private String bank_id = "", bank_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals_bank);
        findView();
        // The pickers depend on this response. Until it arrives, the bank row does nothing and the
        // card-number arrow reports that no records were found.
        getAlipayList();
    }

    private void findView() {
        // Runs before any request is queued, since both requests go through this shared Volley
        // queue.
        mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        preferences = Common.getSharedPreferences(getApplicationContext());
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("转出到银行卡");
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);
        lin_bank_type = (LinearLayout) findViewById(R.id.lin_bank_type);
        lin_bank_type.setOnClickListener(this);
        tv_withdrawals_bank_bankname = (TextView) findViewById(R.id.tv_withdrawals_bank_bankname);
        tv_withdrawals_bank_username = (EditText) findViewById(R.id.tv_withdrawals_bank_username);
        tv_withdrawals_bank_id = (EditText) findViewById(R.id.tv_withdrawals_bank_id);
        img_withdrawals_bank_id = (ImageView) findViewById(R.id.img_withdrawals_bank_id);
        img_withdrawals_bank_id.setOnClickListener(this);
        tv_withdrawals_bank_price = (EditText) findViewById(R.id.tv_withdrawals_bank_price);
        tv_withdrawals_bank_ok = (TextView) findViewById(R.id.tv_withdrawals_bank_ok);
        tv_withdrawals_bank_ok.setOnClickListener(this);
    }

    private void getAlipayList() {
        startLoading();
        // Results are appended to the four lists rather than replacing them, and the lists start
        // empty because this runs once per onCreate.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.run-app.example/system/index.php/ShoppingMall/BlankExpend/getAccountsHistory/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopLoadAndHide();
                PathMap map = new PathMap(response);
                // Only status 200 fills the lists; any other status shows the server's "message"
                // as a toast and leaves both pickers empty.
                if (map.getInt("status") == 200) {
                    if (map.get("show_data") != null) {
                        PathMap pathMap = map.getPathMap("show_data");
                        // Names are read in list order, so list_bank_str.get(i) always matches
                        // list_bank.get(i).
                        list_bank.addAll(pathMap.getList("blank_list", PathMap.class));
                        for (int i = 0; i < list_bank.size(); i++) {
                            list_bank_str.add(list_bank.get(i).getString("blankname"));
                        }
                        list_bank_id.addAll(pathMap.getList("bank", PathMap.class));
                        for (int i = 0; i < list_bank_id.size(); i++) {
                            list_bank_id_str.add(list_bank_id.get(i).getString("value"));
                        }
                        // The arrow that opens the card-number picker is hidden when there are no
                        // saved card numbers. It stays INVISIBLE rather than GONE, so the layout
                        // keeps its space.
                        if (list_bank_id.size() == 0) {
                            img_withdrawals_bank_id.setVisibility(View.INVISIBLE);
                        } else {
                            img_withdrawals_bank_id.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(RunWithdrawalsBankActivity.this, map.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopLoadAndHide();
                Toast.makeText(RunWithdrawalsBankActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.lin_bank_type:
                // An empty bank list, whether not loaded yet or empty on the server, makes a tap
                // on the bank row do nothing.
                if (list_bank_str.size() != 0) {
                    initBankDialog();
                }
                break;
            case R.id.img_withdrawals_bank_id:
                // Unlike the bank row, an empty card-number list gives feedback through a toast.
                if(list_bank_id_str.size()!=0){
                    initBankIdDialog();
                }else{
                    Toast.makeText(this,"没有找到提现银行卡号记录！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_withdrawals_bank_ok:
                // Submission happens only when every field check passes; checkSubMit itself shows
                // the toast for the first failing field.
                if (checkSubMit()) {
                    subMitWithdrawals();
                }
                break;
        }
    }

    private void initBankDialog() {
        // Skipped while the activity is finishing, because showing a dialog on a finishing
        // activity can fail.
        if(!this.isFinishing()){
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its window is configured, because the custom content view
            // and layout are applied to the live window.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_bank_list);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            PickerView pv_period = (PickerView) window.findViewById(R.id.pv_period);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            final TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
            pv_period.setData(list_bank_str);
            // When the picker reports a selection, the OK listener is replaced with one that
            // commits that exact text. The default OK listener set below applies only until then.
            pv_period.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(final String text) {
                    tv_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv_withdrawals_bank_bankname.setText(text);
                            // The bank id is found by matching the shown name against list_bank.
                            // The first match wins, so banks with the same "blankname" all resolve
                            // to the first entry's "identity".
                            for(int i=0;i<list_bank.size();i++){
                                if(list_bank.get(i).getString("blankname").equals(tv_withdrawals_bank_bankname.getText().toString())){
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
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Without a selection, the picker's middle item is taken
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With five names, 5 / 2 = 2 picks the third name. With four, 4 / 2 = 2 picks
                    // the third as well, the upper of the two middle items.
                    tv_withdrawals_bank_bankname.setText(list_bank_str.get(list_bank_str.size() / 2));
                    // The same lookup as in the selection path, so bank_id and bank_name are set
                    // the same way whichever path confirms.
                    for(int i=0;i<list_bank.size();i++){
                        if(list_bank.get(i).getString("blankname").equals(tv_withdrawals_bank_bankname.getText().toString())){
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

    private void initBankIdDialog() {
        if(!this.isFinishing()){
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_bank_list);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            PickerView pv_period = (PickerView) window.findViewById(R.id.pv_period);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            final TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
            // Reuses the bank-list layout but fills it with saved card numbers. Confirming only
            // copies text into the card-number field, which the user can still edit.
            pv_period.setData(list_bank_id_str);
            pv_period.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(final String text) {
                    tv_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv_withdrawals_bank_id.setText(text);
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
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same middle-index default as the bank dialog. For three saved numbers, 3 / 2
                    // = 1 picks the second.
                    tv_withdrawals_bank_id.setText(list_bank_id_str.get(list_bank_id_str.size() / 2));
                    dialog.dismiss();
                }
            });
        }
    }

    private void subMitWithdrawals() {
        // A separate start-loading hook from getAlipayList, but both response paths end with the
        // same stopLoadAndHide.
        startSubmit();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.run-app.example/system/index.php/ShoppingMall/BlankExpend/addBlankExpend/alt/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopLoadAndHide();
                PathMap map = new PathMap(response);
                if (map.getInt("status") == 200) {
                    // On success the server message appears in a blocking dialog rather than a
                    // toast, because closing that dialog ends the activity.
                    initReceiveDialog(map.getString("message"));
                } else {
                    Toast.makeText(RunWithdrawalsBankActivity.this, map.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopLoadAndHide();
                Toast.makeText(RunWithdrawalsBankActivity.this, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // All field values are read when Volley builds the body, so they reflect the
                // fields as they are at send time. Amount, holder and card number are sent as
                // typed, untrimmed, although checkSubMit trims them before testing for empty.
                Map<String, String> map = new HashMap<>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("price", tv_withdrawals_bank_price.getText().toString());
                map.put("rename", tv_withdrawals_bank_username.getText().toString());
                // bank_name and bank_id come from the bank dialog, not from the text view, so they
                // hold the last confirmed bank.
                map.put("type", "blank");
                map.put("blank_title", bank_name);
                map.put("client_blank_identity", bank_id);
                map.put("blank_num", tv_withdrawals_bank_id.getText().toString());
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    private void initReceiveDialog(String toast) {
        if(!this.isFinishing()){
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_tixian);
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Clearing these flags lets the dialog window take focus and input-method interaction,
            // and the next line requests a visible soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView tv_tixian_toast = (TextView) window.findViewById(R.id.tv_tixian_toast);
            TextView tv_tixian_ok = (TextView) window.findViewById(R.id.tv_tixian_ok);
            tv_tixian_toast.setText(toast);
            tv_tixian_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Every way of closing the dialog leads here: the OK button, a touch outside or the
            // back key. Each one returns result 1 to the caller and finishes the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(1);
                    finish();
                }
            });
        }
    }

    private boolean checkSubMit() {
        // The checks run in screen order: bank, holder, card number, amount. Only the first
        // failure is reported, so a user with several empty fields sees one toast at a time.
        if (bank_id.equals("")) {
            Toast.makeText(this, "请选择银行卡", Toast.LENGTH_SHORT).show();
        } else if (tv_withdrawals_bank_username.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入持卡人", Toast.LENGTH_SHORT).show();
        } else if (tv_withdrawals_bank_id.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入提现卡号", Toast.LENGTH_SHORT).show();
        } else if (tv_withdrawals_bank_price.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        // Reached only when one of the branches above has shown its toast.
        return false;
    }
}
