/*
 * Shows a web page selected by the integer identity intent extra. findView sets a matching title,
 * wires the back icon and loads the page into the web view, adding the saved user token to the
 * request when one is stored.
 */
package com.ralterex.run.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;

/**
 * 网页详情
 */
public class UtilWebActivity extends BaseActivity implements View.OnClickListener {
    private ImageView img_back;
    private X5WebView webView;
    private SharedPreferences preferences;
    private TextView tv_title;
    private int identity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findView();
    }

    private void findView() {
        preferences = Common.getSharedPreferences(getApplicationContext());
        // A missing extra gives 0, which matches no case, so the title keeps its layout text while
        // page 0 is still requested.
        identity = getIntent().getIntExtra("identity",0);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Only identities 4 to 7, 10, 11, 12 and 14 get a title; the same number is sent unchanged
        // in the page address.
        switch (identity) {
            case 4:
                tv_title.setText("用户协议");
                break;
            case 5:
                tv_title.setText("客服描述");
                break;
            case 6:
                tv_title.setText("年化收益说明");
                break;
            case 7:
                tv_title.setText("收益规则说明");
                break;
            case 10:
                tv_title.setText("关于我们");
                break;
            case 11:
                tv_title.setText("周六步数加倍");
                break;
            case 12:
                tv_title.setText("邀好友赚本金");
                break;
            case 14:
                tv_title.setText("大步吧");
                break;
            default:
                break;
        }
        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);

        webView = (X5WebView) findViewById(R.id.webView);
        // An absent token reads as the default empty string and takes the else branch, which
        // requests the page with no token segment.
        if (!preferences.getString(Common.USER_TOKEN,"").equals("")) {
            webView.loadUrl("https://api.service.example/system/index.php/Other/Other/othershow/identity/" + identity + "/token/" + preferences.getString(Common.USER_TOKEN,""));
        } else {
            webView.loadUrl("http://api.service.example/system/index.php/Other/Other/othershow/identity/"+identity);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                // Behaves the same as pressing the system back key.
                UtilWebActivity.this.onBackPressed();
                break;
            default:
                break;
        }
    }
}
