/*
 * Shows the important-notice step of buying a product and gates the way on to order fill-in.
 * onCreate binds every view first, then requests the notice content for the incoming "identity"
 * extra; the response fills the detail text and the two declaration texts and sets the four
 * document ids. Each of the four rows opens ProductWebActivity with its stored id and a title. The
 * next button needs both checkboxes ticked and passes all incoming extras on to
 * RunProductOrderFillinActivity. Result code 3 from that screen is passed back up and closes this
 * one too.
 */
package com.ralterex.run.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.util.PathMap;

/**
 * 类描述：投保提示页
 * */
public class RunProductInformActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout rlin_inform_1, rlin_inform_2, rlin_inform_3, rlin_inform_4, relin_inform_up;
	private TextView tv_inform_detail, tv_inform_1, tv_inform_2, tv_product_next;
	private ImageView img_inform_up, img_back;
	private CheckBox cbox_inform_1, cbox_inform_2;
	private TextView tv_title;
	private ForegroundColorSpan redSpan;
	private SpannableStringBuilder builder_inform_1,builder_inform_2;
	private HttpKit httpKit = HttpKit.create();
	
    //投保须知：1
	private int inform_1 = 0;
	//投保提示：2
	private int inform_2 = 0;
	//产品说明：3
	private int inform_3 = 0;
	//产品条款：4
	private int inform_4 = 0;

	/**
	 * findView must run before getInformDetail, because the response callback writes into the
	 * bound views and uses redSpan.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_inform);

		findView();
		getInformDetail();
	}

	/**
	 * 方法描述： 获取提示书内容
	 */
	private void getInformDetail() {
		PathMap param = new PathMap();
		// The identity is read as a String extra here, while the rows below send their ids to
		// ProductWebActivity as int extras.
		param.put("identity", getIntent().getStringExtra("identity"));
		httpKit.get(RunProductInformActivity.this, "/Product/Inform/informshow/alt/json", param, new HttpPathMapResp(){
			@Override
			public void success(PathMap msg) {
				// With no "show_data", or on a failed request, the views keep their layout text
				// and all four ids stay 0.
				if(msg.get("show_data") != null){
					PathMap content = msg.getPathMap("show_data");
					if(content.get("xq") != null){
						tv_inform_detail.setText(Html.fromHtml(content.getPathMap("xq").getString("description")));
					}
					if(content.get("yyd") != null){
						tv_inform_1.setText(Html.fromHtml(content.getPathMap("yyd").getString("description")));
						// toString() keeps only the plain characters of the parsed HTML, so any
						// HTML styling is dropped before the prefix is added.
						builder_inform_1 = new SpannableStringBuilder("　　本人已认真阅读" + tv_inform_1.getText().toString());
						// End index 9 is the prefix length: two full-width spaces plus seven
						// characters, so only the prefix turns red.
						builder_inform_1.setSpan(redSpan, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_inform_1.setText(builder_inform_1);
					}
					if(content.get("jksm") != null){
						tv_inform_2.setText(Html.fromHtml(content.getPathMap("jksm").getString("description")));
						builder_inform_2 = new SpannableStringBuilder("　　健康声明：" + tv_inform_2.getText().toString());
						// Index 7 is two full-width spaces plus the five characters of this
						// prefix.
						builder_inform_2.setSpan(redSpan, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_inform_2.setText(builder_inform_2);
					}
					if(content.get("tbxz") != null){
						// The four document ids are read from each entry's "description" field as
						// ints; any key that is missing leaves its id at 0.
						inform_1 = content.getPathMap("tbxz").getInt("description");
					}
					if(content.get("tbtss") != null){
						inform_2 = content.getPathMap("tbtss").getInt("description");
					}
					if(content.get("cpsms") != null){
						inform_3 = content.getPathMap("cpsms").getInt("description");
					}
					if(content.get("cptk") != null){
						inform_4 = content.getPathMap("cptk").getInt("description");
					}
				}
			}
			@Override
			public void fail(HttpError error) {
			}
		});
	}
	
	/**
	 * 方法描述： 初始化组件
	 */
	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("重要告知");
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_inform_detail = (TextView) findViewById(R.id.tv_inform_detail);
		rlin_inform_1 = (RelativeLayout) findViewById(R.id.rlin_inform_1);
		rlin_inform_1.setOnClickListener(this);
		rlin_inform_2 = (RelativeLayout) findViewById(R.id.rlin_inform_2);
		rlin_inform_2.setOnClickListener(this);
		rlin_inform_3 = (RelativeLayout) findViewById(R.id.rlin_inform_3);
		rlin_inform_3.setOnClickListener(this);
		rlin_inform_4 = (RelativeLayout) findViewById(R.id.rlin_inform_4);
		rlin_inform_4.setOnClickListener(this);
		cbox_inform_1 = (CheckBox) findViewById(R.id.cbox_inform_1);
		tv_inform_1 = (TextView) findViewById(R.id.tv_inform_1);
		cbox_inform_2 = (CheckBox) findViewById(R.id.cbox_inform_2);
		tv_inform_2 = (TextView) findViewById(R.id.tv_inform_2);
		redSpan = new ForegroundColorSpan(Color.RED);
		relin_inform_up = (RelativeLayout) findViewById(R.id.relin_inform_up);
		img_inform_up = (ImageView) findViewById(R.id.img_inform_up);
		relin_inform_up.setOnClickListener(this);
		tv_product_next = (TextView) findViewById(R.id.tv_product_next);
		tv_product_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			super.onBackPressed();
			break;
		// The stored id goes out as an int "identity" extra; if the content never loaded it is 0.
		case R.id.rlin_inform_1:
			startActivity(new Intent(RunProductInformActivity.this, ProductWebActivity.class)
				.putExtra("identity", inform_1).putExtra("title", "投保须知内容"));
			break;
		case R.id.rlin_inform_2:
			startActivity(new Intent(RunProductInformActivity.this, ProductWebActivity.class)
				.putExtra("identity", inform_2).putExtra("title", "投保提示书"));
			break;
		case R.id.rlin_inform_3:
			startActivity(new Intent(RunProductInformActivity.this, ProductWebActivity.class)
				.putExtra("identity", inform_3).putExtra("title", "产品说明书"));
			break;
		case R.id.rlin_inform_4:
			startActivity(new Intent(RunProductInformActivity.this, ProductWebActivity.class)
				.putExtra("identity", inform_4).putExtra("title", "产品条款"));
			break;
		case R.id.relin_inform_up:
			// Both texts expand only when both are at two lines; any other state collapses both
			// back to two lines, and the arrow icon follows.
			if(tv_inform_1.getMaxLines() == 2 && tv_inform_2.getMaxLines() == 2){
				tv_inform_1.setMaxLines(Integer.MAX_VALUE);
				tv_inform_2.setMaxLines(Integer.MAX_VALUE);
				img_inform_up.setImageResource(R.drawable.icon_product_up);
			}else{
				tv_inform_1.setMaxLines(2);
				tv_inform_2.setMaxLines(2);
				img_inform_up.setImageResource(R.drawable.icon_product_down);
			}
			break;
		case R.id.tv_product_next:			
			// The first box is checked first, so with both boxes unticked only the notice-content
			// toast shows.
			if(cbox_inform_1.isChecked()){
				if(cbox_inform_2.isChecked()){
					// Every incoming extra, the product identity included, is forwarded; request
					// code 0 is matched in onActivityResult.
					startActivityForResult(new Intent(RunProductInformActivity.this, RunProductOrderFillinActivity.class)
					.putExtras(getIntent().getExtras()), 0);
				}else{
					Toast.makeText(RunProductInformActivity.this, "请勾选页面下方健康声明!", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(RunProductInformActivity.this, "请勾选页面下方告知内容!", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// Result 3 from the order flow is set on this screen as well before it finishes, so
			// each screen in the chain closes in turn.
			case 3:
				setResult(3);
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
