/*
 * Shows one product's detail screen. onCreate calls findView to bind the views and shared objects,
 * then calls getProductDetail, which requests the product named by the "identity" extra and fills
 * the texts, images and question list from the reply. onClick handles the back and dial icons, the
 * quantity stepper, the three collapsible sections and the buy button. Buying depends on
 * unit_price and number_max, which only a successful reply sets, and on the stored activation
 * flag. It then opens either the order form or the binding screen with request code 0, and a
 * result code 3 from either one closes this screen as well.
 */
package com.ralterex.run.product;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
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
import com.ralterex.run.user.UserBidingActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.NetResizableImageView;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

//产品详情页
public class RunProductDetailNewActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView img_back;
	private TextView tv_title;
	private ImageView img_phone;
	private RelativeLayout rlin_product_notice;
	/**
	 * Collapsible body of the notice section; the clickable header is rlin_product_notice, whose
	 * name differs from this one by a single letter.
	 */
	private RelativeLayout relin_product_notice;
	private ImageView img_product_updown_notice;
	private RelativeLayout rlin_product_detail;
	private RelativeLayout rlin_product_question;
	
	/**
	 * Shared Volley queue assigned in findView; the success callback builds its ImageLoader on it,
	 * so findView has to run before the request.
	 */
	private RequestQueue mQueue;
	
	/**
	 * Created with the activity; it sends the product request and hands the parsed reply to the
	 * callback as a PathMap.
	 */
	private HttpKit httpKit = HttpKit.create();
	
	private ImageView img_product_updown_detail;
	private LinearLayout lin_product_detail;
	private ImageView img_product_updown_question;
	private LinearLayout lin_product_question;
	
	private TextView tv_product_title;
	private TextView tv_product_rate;
	private TextView tv_product_each;
	private TextView tv_product_cut;
	private TextView tv_product_add;
	/**
	 * Quantity field the user can also type into; the stepper and buy handlers read its text and
	 * parse it as an int.
	 */
	private EditText tv_product_number;
	private TextView tv_product_number_max;
	
	private TextView tv_product_detail;
	private NetResizableImageView img_product_capital;
	private TextView tv_product_hint;
	private TextView tv_product_area;
	private NetResizableImageView img_product_notice;
	
	private TextView tv_insurance_age;//投保年龄 
	private TextView tv_insurance_period;//保险期间
	private TextView tv_insurance_range;//保险范围
	private TextView tv_insurance_cost;//还钱费用
	private TextView tv_death_insurance;//身故保险金
	private TextView tv_the_expiration_of_the_insurance;//满期保险金
	private TextView tv_receiving_way;//领取方式
	private NetResizableImageView img_receive;	
	private TextView tv_receiving_cost;//领取费用
	private TextView tv_effective_time;//生效时间
	private TextView tv_policy_form;//保单形式
	private TextView tv_period_of_hesitation;//犹豫期
	
	private TextView tv_product_buy;
	
	/**
	 * Per-purchase limit taken from the reply's "buynum". It stays 0 until the request succeeds,
	 * so until then the buy check refuses any quantity of 1 or more.
	 */
	private int number_max=0;
	
	/**
	 * Gold foreground span for the label prefixes of the hint and area lines.
	 */
	private ForegroundColorSpan yellowSpan;
	private SpannableStringBuilder builder_hint;
	private SpannableStringBuilder builder_area;
	
	/**
	 * Supplies the "_ACTIVATE_STATUS" flag that the buy handler reads.
	 */
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_new);
		
		// Must come before getProductDetail, because the success callback uses mQueue, yellowSpan
		// and the views that findView assigns.
		findView();
		
		getProductDetail();
		
	}
	
	/**
	 * Price per unit parsed from the reply's "price" and passed to the order form as a double; it
	 * is 0 until the reply arrives.
	 */
	private double unit_price=0;
	
	private void getProductDetail() {
		
		PathMap map=new PathMap();
		map.put("identity", getIntent().getStringExtra("identity"));
		
		httpKit.get(RunProductDetailNewActivity.this, "/Product/Product/productshow/alt/json",map , new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				
				// Each level is null-checked, so a reply without show_data or product_info leaves
				// every view as the layout defines it.
				if(result.get("show_data")!=null){
					
					PathMap show_data=result.getPathMap("show_data");
					if(show_data.get("product_info")!=null){
						
						PathMap product_info=show_data.getPathMap("product_info");
						
						tv_product_title.setText(product_info.getString("title"));
						// Labels are built by concatenation; for example, baodill "3.5" shows
						// 保证利率3.5% and price "100" shows ¥100元/份.
						tv_product_rate.setText("保证利率"+product_info.getString("baodill")+"%");
						tv_product_each.setText("¥"+product_info.getString("price")+"元/份");
						// The same price string is also kept as a number so the buy handler can
						// forward it to the order form.
						unit_price=Double.parseDouble(product_info.getString("price"));
						
						// Sets the buy limit and shows it; for example, buynum 5 shows （每次限购5份）.
						number_max=product_info.getInt("buynum");
						tv_product_number_max.setText("（每次限购"+number_max+"份）");
						tv_product_detail.setText(product_info.getString("productms"));
						
						// One loader backed by a BitmapCache serves all three network images in
						// this reply.
						ImageLoader imageLoader=new ImageLoader(mQueue, new BitmapCache());
						img_product_capital.setImageUrl(product_info.getString("product_liu_image"), imageLoader);
						
						img_receive.setImageUrl(product_info.getString("product_biao_image"), imageLoader);

						tv_product_hint.setText("温馨提示："+product_info.getString("tisi"));
						// The text is set first and then wrapped in a SpannableStringBuilder, so
						// that characters 0 to 5 turn gold. That range is the label 温馨提示 plus its
						// full-width colon, five characters in all, and the area line below
						// colours 销售区域： the same way.
						builder_hint=new SpannableStringBuilder(tv_product_hint.getText().toString());
						builder_hint.setSpan(yellowSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_product_hint.setText(builder_hint);
						
						tv_product_area.setText("销售区域："+product_info.getString("quyu"));
						builder_area=new SpannableStringBuilder(tv_product_area.getText().toString());
						builder_area.setSpan(yellowSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_product_area.setText(builder_area);
						
						img_product_notice.setImageUrl(product_info.getString("thumbnail"), imageLoader);
						
						// The remaining insurance terms are copied as plain strings, one reply
						// field per TextView, with no formatting.
						tv_insurance_age.setText(product_info.getString("tbage"));
						tv_insurance_period.setText(product_info.getString("qijian"));
						tv_insurance_range.setText(product_info.getString("fanwei"));
						tv_insurance_cost.setText(product_info.getString("csfeiyong"));
					
						tv_death_insurance.setText(product_info.getString("sgbxprice"));
						tv_the_expiration_of_the_insurance.setText(product_info.getString("mqbxprice"));
						tv_receiving_way.setText(product_info.getString("tbfs"));
						tv_receiving_cost.setText(product_info.getString("tblqprice"));
						tv_effective_time.setText(product_info.getString("sxtime"));
						tv_policy_form.setText(product_info.getString("bdtype"));
						tv_period_of_hesitation.setText(product_info.getString("yytime"));
						
						// The question list is optional; each entry becomes an inflated item row,
						// appended to lin_product_question in reply order.
						if(show_data.get("question_list")!=null){
							
							List<PathMap> question_list=new ArrayList<PathMap>();
							question_list.clear();
							question_list.addAll(show_data.getList("question_list", PathMap.class));
						
							for(int i=0;i<question_list.size();i++){
								
								// Inflated with no parent, so the addView call below is what
								// attaches it.
								View view=View.inflate(getApplicationContext(), R.layout.item_product_question, null);
								
								TextView tv_product_item_question=(TextView) view.findViewById(R.id.tv_product_item_question);
								TextView tv_product_item_answer=(TextView) view.findViewById(R.id.tv_product_item_answer);
								
								tv_product_item_question.setText(question_list.get(i).getString("question_title"));
								tv_product_item_answer.setText(question_list.get(i).getString("answer"));
								
								lin_product_question.addView(view);
							
							}
							
							
						}
						
					}
					
				}
				
			}

			@Override
			public void fail(HttpError result) {
				
			}
		}); 
		
	}
	
	/**
	 * Looks up every view and registers this activity as the click listener for the back and phone
	 * icons, the stepper, the three section headers and the buy button. It also creates the
	 * preferences, request queue and gold span that later code relies on.
	 */
	private void findView() {
		
		preferences=Common.getSharedPreferences(getApplicationContext());
		
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("产品详情");
		
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		img_phone=(ImageView) findViewById(R.id.img_phone);
		img_phone.setVisibility(View.VISIBLE);
		img_phone.setOnClickListener(this);
		
		tv_product_title=(TextView) findViewById(R.id.tv_product_title);
		tv_product_rate=(TextView) findViewById(R.id.tv_product_rate);
		tv_product_each=(TextView) findViewById(R.id.tv_product_each);
		
		tv_product_cut=(TextView) findViewById(R.id.tv_product_cut);
		tv_product_cut.setOnClickListener(this);
		tv_product_add=(TextView) findViewById(R.id.tv_product_add);
		tv_product_add.setOnClickListener(this);
		tv_product_number=(EditText) findViewById(R.id.tv_product_number);
		tv_product_number_max=(TextView) findViewById(R.id.tv_product_number_max);
		
		tv_product_detail=(TextView) findViewById(R.id.tv_product_detail);
		img_product_capital=(NetResizableImageView) findViewById(R.id.img_product_capital);
		tv_product_hint=(TextView) findViewById(R.id.tv_product_hint);
		tv_product_area=(TextView) findViewById(R.id.tv_product_area);
		
		yellowSpan = new ForegroundColorSpan(Color.parseColor("#F5C657"));
		
		rlin_product_notice=(RelativeLayout) findViewById(R.id.rlin_product_notice);
		rlin_product_notice.setOnClickListener(this);
		img_product_updown_notice=(ImageView) findViewById(R.id.img_product_updown_notice);
		relin_product_notice=(RelativeLayout) findViewById(R.id.relin_product_notice);
		img_product_notice=(NetResizableImageView) findViewById(R.id.img_product_notice);
		
		rlin_product_detail=(RelativeLayout) findViewById(R.id.rlin_product_detail);
		rlin_product_detail.setOnClickListener(this);
		img_product_updown_detail=(ImageView) findViewById(R.id.img_product_updown_detail);
		lin_product_detail=(LinearLayout) findViewById(R.id.lin_product_detail);
		
		tv_insurance_age=(TextView) findViewById(R.id.tv_insurance_age); 
		tv_insurance_period=(TextView) findViewById(R.id.tv_insurance_period);
		tv_insurance_range=(TextView) findViewById(R.id.tv_insurance_range);
		tv_insurance_cost=(TextView) findViewById(R.id.tv_insurance_cost);
		tv_death_insurance=(TextView) findViewById(R.id.tv_death_insurance);
		tv_the_expiration_of_the_insurance=(TextView) findViewById(R.id.tv_the_expiration_of_the_insurance);
		tv_receiving_way=(TextView) findViewById(R.id.tv_receiving_way);
		tv_receiving_cost=(TextView) findViewById(R.id.tv_receiving_cost);
		img_receive=(NetResizableImageView) findViewById(R.id.img_receive);
		tv_effective_time=(TextView) findViewById(R.id.tv_effective_time);
		tv_policy_form=(TextView) findViewById(R.id.tv_policy_form);
		tv_period_of_hesitation=(TextView) findViewById(R.id.tv_period_of_hesitation);
		
		rlin_product_question=(RelativeLayout) findViewById(R.id.rlin_product_question);
		rlin_product_question.setOnClickListener(this);
		img_product_updown_question=(ImageView) findViewById(R.id.img_product_updown_question);
		lin_product_question=(LinearLayout) findViewById(R.id.lin_product_question);
		
		tv_product_buy=(TextView) findViewById(R.id.tv_product_buy);
		tv_product_buy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// A single listener serves every registered view and dispatches on the view id.
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
			
		case R.id.img_phone:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Uri uri = Uri.parse("tel:4001234567");
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
			break;
			
		case R.id.tv_product_cut:
			// The decrement stops at 1: text "3" becomes "2", "1" stays "1", and an empty field is
			// left alone.
			if(!tv_product_number.getText().toString().equals("")){
				if(Integer.parseInt(tv_product_number.getText().toString())!=1){
					tv_product_number.setText((Integer.parseInt(tv_product_number.getText().toString())-1)+"");
				}
			}
			
			break;
			
		case R.id.tv_product_add:
			if(!tv_product_number.getText().toString().equals("")){
				// The increment stops at 100, and an empty field becomes "1"; for example, "99"
				// goes to "100" and "100" stays as it is. The purchase limit number_max is only
				// checked when buying.
				if(Integer.parseInt(tv_product_number.getText().toString())!=100){
					tv_product_number.setText((Integer.parseInt(tv_product_number.getText().toString())+1)+"");
				}
			}else{
				tv_product_number.setText("1");
			}
			break;
			
		case R.id.rlin_product_notice:
			// Each section header toggles its body between VISIBLE and GONE and swaps the arrow to
			// match: up when open, down when closed.
			if(relin_product_notice.getVisibility()==View.VISIBLE){
				relin_product_notice.setVisibility(View.GONE);
				img_product_updown_notice.setImageResource(R.drawable.icon_product_down);
			}else{
				relin_product_notice.setVisibility(View.VISIBLE);
				img_product_updown_notice.setImageResource(R.drawable.icon_product_up);
			}
			break;
			
		case R.id.rlin_product_detail:
			if(lin_product_detail.getVisibility()==View.VISIBLE){
				lin_product_detail.setVisibility(View.GONE);
				img_product_updown_detail.setImageResource(R.drawable.icon_product_down);
			}else{
				lin_product_detail.setVisibility(View.VISIBLE);
				img_product_updown_detail.setImageResource(R.drawable.icon_product_up);
			}
			break;
			
		case R.id.rlin_product_question:
			if(lin_product_question.getVisibility()==View.VISIBLE){
				lin_product_question.setVisibility(View.GONE);
				img_product_updown_question.setImageResource(R.drawable.icon_product_down);
			}else{
				lin_product_question.setVisibility(View.VISIBLE);
				img_product_updown_question.setImageResource(R.drawable.icon_product_up);
			}
			break;
			
		case R.id.tv_product_buy:
			// Checks run in order: a quantity must be entered, it must not exceed number_max, and
			// then the activation flag decides the target screen. For example, with buynum 5,
			// entering 6 shows the limit toast.
			if(!tv_product_number.getText().toString().equals("")){
				if(Integer.parseInt(tv_product_number.getText().toString())<=number_max){
					//判断用户是否实名
					if(preferences.getString("_ACTIVATE_STATUS", "").equals("Y")){
						// Carries what the order form uses: the identity, the title and period
						// texts as displayed, the parsed unit price and the quantity.
						Bundle bundle=new Bundle();
						bundle.putString("identity", getIntent().getStringExtra("identity"));
						bundle.putString("product_title", tv_product_title.getText().toString());
						bundle.putDouble("product_unit_price", unit_price);
						bundle.putInt("product_num", Integer.parseInt(tv_product_number.getText().toString()));
						bundle.putString("product_period", tv_insurance_period.getText().toString());
						startActivityForResult(new Intent(RunProductDetailNewActivity.this, RunProductInformActivity.class).putExtras(bundle), 0);
					}else{
						// Any flag value other than "Y", including the empty default when nothing
						// is stored, leads to the binding screen. It also uses request code 0, so
						// its result goes through the same handling in onActivityResult.
						startActivityForResult(new Intent(RunProductDetailNewActivity.this, UserBidingActivity.class), 0);
					}					
				}else{
					Toast.makeText(RunProductDetailNewActivity.this, "产品最大购买数量为"+number_max, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(RunProductDetailNewActivity.this, "请选择产品数量", Toast.LENGTH_SHORT).show();
			}
			
			
			break;
			
		default:
			break;
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 3 from a child started with request code 0 is acted on: this screen
		// sets 3 for its own caller and finishes. Any other result leaves it open.
		if(requestCode==0&&resultCode==3){
			setResult(3);
			finish();
		}
	}

}
