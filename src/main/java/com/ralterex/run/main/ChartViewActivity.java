/*
 * Shows the user's step history as a bar chart, one bar per day, switchable between a week and a
 * month of data. onCreate runs init, which shows a loading dialog, then bindView, then
 * sendHttpNetRequest, which posts a token and the current type. The response refills
 * runHistoryList in reversed order, and dismissing the dialog triggers initChartData, which
 * rebuilds every bar from that list. Bars, the colors list and runHistoryList share one index,
 * which the touch handler relies on to restore colors and to fill the summary text views.
 */
package com.ralterex.run.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.DimenUtils;
import com.ralterex.run.util.FreeDialog;
import com.ralterex.run.util.PathMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartViewActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * COLOR_SET_VALUE marks bars whose row has is_perfect "Y". COLOR_SELECTED marks today's bar
	 * and any touched bar. COLOR_AXIS_X restores a deselected bar's date text.
	 */
	public static final int COLOR_SET_VALUE = Color.parseColor("#F38282");
	public static final int COLOR_NORMAL = Color.parseColor("#5E91F2");
	public static final int COLOR_SELECTED = Color.parseColor("#FF6633");
	public static final int COLOR_AXIS_X = Color.parseColor("#AFB9C4");

	private RadioGroup rg;
	private TextView tv_comsume, tv_income, tv_runMoney, tv_runNum, tv_speed, tv_title;
	private ImageButton ib_back;
	/**
	 * Index i here matches child i of ll and entry i of colors.
	 */
	private List<PathMap> runHistoryList = new ArrayList<PathMap>();
	private RequestQueue queues;
	private FreeDialog dialog;
	/**
	 * maxHight is the pixel height a bar's top padding is scaled against; margin is the gap
	 * between bars.
	 */
	private int maxHight, margin, screenH, screenW;
	private Animation loadAnimation;
	/**
	 * Holds each bar's base color before the today override, so a deselected bar gets its original
	 * color back.
	 */
	private List<Integer> colors = new ArrayList<Integer>();
	private LinearLayout ll;
	private int todayPosition = -1;// 今天在集合中的位置
	private View befoerView; // 上一次点击的控件
	/**
	 * Either "week" or "month"; it is read when the request parameters are built.
	 */
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main_chart);
		// ll is only assigned in bindView, but initChartData runs only after the request finishes
		// and the dialog is dismissed, so it is set by then.
		init();
		bindView();
		sendHttpNetRequest();
	}

	private void init() {
		margin = DimenUtils.dipToPixels(9, this);
		screenH = DimenUtils.getScreenHeight(this);
		screenW = DimenUtils.getScreenWidth(this);
		int statusH = DimenUtils.getStatusHeight(this);
		int titleH = DimenUtils.dipToPixels(55, this);
		int navH = DimenUtils.dipToPixels(62, this);
		// Half of the height left after the status, title and navigation bars, minus 40dp. With
		// screenH 1920, status 75, title 165, nav 186 and 20dp = 60, this gives 1494 / 2 - 120 =
		// 627.
		maxHight = ((screenH - statusH - titleH - navH) / 2 - DimenUtils.dipToPixels(20, this) * 2);
		loadAnimation = AnimationUtils.loadAnimation(this, R.anim.chart_view_show);
		type = "week";
		dialog = FreeDialog.createDialog(this, "加载中");
		dialog.setCanceledOnTouchOutside(false);
		// Both the success and the error path dismiss the dialog, so every request ends in a
		// redraw from whatever runHistoryList holds at that point.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				initChartData();
			}
		});
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void initChartData() {
		ll.removeAllViews();
		colors.clear();
		// Resetting this makes the first touch after a rebuild compare against today's bar.
		befoerView = null;
		for (int i = 0; i < runHistoryList.size(); i++) {
			View itemView = LayoutInflater.from(this).inflate(R.layout.item_chartview, null);
			// Seven bars share the width minus eight margins. With screenW 1080 and margin 27,
			// (1080 - 216) / 7 = 123 px.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((screenW - margin * 8) / 7), LinearLayout.LayoutParams.MATCH_PARENT);
			if (i == 0) {
				lp.setMargins(margin + DimenUtils.dipToPixels(2, this), 0, margin, 0);
			} else {
				lp.setMargins(0, 0, margin, 0);
			}
			itemView.setLayoutParams(lp);
			TextView tv_value = (TextView) itemView.findViewById(R.id.item_chart_tv_value);
			TextView tv_date = (TextView) itemView.findViewById(R.id.item_chart_tv_date);
			View v = itemView.findViewById(R.id.item_chart_view);
			PathMap pathMap = runHistoryList.get(i);
			if (pathMap.getString("is_perfect").equals("Y"))
				v.setBackgroundColor(COLOR_SET_VALUE);
			// The cast needs the bar's background to be a plain color. The color is read before
			// the today override below, so colors keeps the base color.
			int co = ((ColorDrawable) v.getBackground()).getColor();
			tv_value.setText(pathMap.getString("num"));
			tv_value.setTextColor(co);
			tv_date.setText(pathMap.getString("setup_date"));
			colors.add(co);
			// Today's bar is drawn as selected, and its values fill the summary fields on load.
			if (pathMap.getString("setup_date").equals("今天")) {
				todayPosition = i;
				tv_date.setTextColor(COLOR_SELECTED);
				v.setBackgroundColor(COLOR_SELECTED);
				tv_value.setTextColor(COLOR_SELECTED);
				tv_date.setText("今天");
				setTextViewDatas(pathMap);
			} else if (pathMap.getString("setup_date").equals("昨天")) {
				tv_date.setText("昨天");
			}
			// 设置高度
			float f = 1.0f - Float.parseFloat(pathMap.getString("baifen"));
			// A higher "baifen" leaves less top padding and so gives a taller bar. At 0.3, f = 0.7
			// and 627 * 0.7 pads 438 px. At 0, f = 1 is capped to 0.955, which keeps a sliver of
			// bar.
			if (f > 0.955f) {
				f = 0.955f;
			}
			float value = maxHight * f;
			itemView.setPadding(0, (int) value, 0, 0);

			itemView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// On the first touch with a today bar present, touching today does
						// nothing; touching any other bar restores today's base colors first.
						if (befoerView == null) {
							befoerView = v;
							if (todayPosition != -1) {
								if (v.equals(ll.getChildAt(todayPosition))) {
									return false;
								} else {
									setViewColor(ll.getChildAt(todayPosition), colors.get(todayPosition), COLOR_AXIS_X);
									setViewColor(v, COLOR_SELECTED, COLOR_SELECTED);
								}
							}
						} else if (!befoerView.equals(v)) {
							setViewColor(befoerView, colors.get(getPosition(befoerView)), COLOR_AXIS_X);
							befoerView = v;
						} else {
							return false;
						}
						setViewColor(v, COLOR_SELECTED, COLOR_SELECTED);
						setTextViewDatas(runHistoryList.get(getPosition(v)));
					}
					return true;
				}
			});
			ll.addView(itemView, i);
		}
		ll.startAnimation(loadAnimation);
	}

	/**
	 * Returns the child index of view, or 0 when view is not a child of ll.
	 */
	protected int getPosition(View view) {
		int position = 0;
		for (int i = 0; i < ll.getChildCount(); i++) {
			if (ll.getChildAt(i).equals(view)) {
				position = i;
				break;
			}
		}
		return position;
	}

	private void setViewColor(View v, int viewColor, int textColor) {
		TextView tv_date = (TextView) v.findViewById(R.id.item_chart_tv_date);
		tv_date.setTextColor(textColor);
		TextView tv_value = (TextView) v.findViewById(R.id.item_chart_tv_value);
		tv_value.setTextColor(viewColor);
		v.findViewById(R.id.item_chart_view).setBackgroundColor(viewColor);
	}

	private void sendHttpNetRequest() {
		if (queues == null)
			queues = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.steprun.example/system/index.php/Client/MyCenterManage/getMoveHistorylist/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PathMap result = new PathMap(response);
						// On any status other than 200 the list is left unchanged, so the redraw
						// after dismiss shows the previous data.
						if (result.getInt("status") == 200) {
							PathMap show_data = result.getPathMap("show_data");
							runHistoryList.clear();
							List<PathMap> list = show_data.getList("movelist", PathMap.class);
							// Copies the server rows in reverse order, so the bars run in the
							// reverse of the server's order.
							for (int i = list.size() - 1; i >= 0; i--)
								runHistoryList.add(list.get(i));
						} else
							Log.i("柱状图数据请求异常", "状态码：" + result.getInt("status"));
						dialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						Toast.makeText(ChartViewActivity.this, "请求服务器数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", Common.getSharedPreferences(ChartViewActivity.this)
						.getString("_USER_TOKEN", ""));
				map.put("type",type );
				return map;
			};
		};
		queues.add(stringRequest);
	}
	private void bindView() {
		ll = (LinearLayout) findViewById(R.id.chart_hsv_ll);
		tv_title = (TextView) findViewById(R.id.include_top_title);
		tv_title.setText("步数统计");
		ib_back = (ImageButton) findViewById(R.id.include_top_left);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_comsume = (TextView) findViewById(R.id.chart_tv_comsumeNum);
		tv_income = (TextView) findViewById(R.id.chart_tv_g_num);
		tv_runMoney = (TextView) findViewById(R.id.chart_tv_sport_g_num);
		tv_runNum = (TextView) findViewById(R.id.chart_tv_runNum);
		tv_speed = (TextView) findViewById(R.id.chart_tv_sppedNum);
		rg = (RadioGroup) findViewById(R.id.chart_rg);
		// The week button is checked before the listener is attached, so this check does not fire
		// a second request.
		rg.check(R.id.chart_rg_rb_week);
		rg.setOnCheckedChangeListener(this);
	}

	private void setTextViewDatas(PathMap pathMap) {
		// A null row clears all five summary fields.
		if(pathMap==null){
			tv_comsume.setText("");
			tv_income.setText("");
			tv_runMoney.setText("");
			tv_runNum.setText("");
			tv_speed.setText("");
		}else{
			tv_comsume.setText(pathMap.getString("cal"));
			tv_income.setText(pathMap.getString("today_interest_money"));
			tv_runMoney.setText(pathMap.getString("account_money"));
			tv_runNum.setText(pathMap.getString("num"));
			tv_speed.setText(pathMap.getString("distance"));
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The summary is cleared before reloading so no values from the other range stay shown.
		setTextViewDatas(null);
		if(checkedId == R.id.chart_rg_rb_week){
			type = "week";
		}else{
			type = "month";
		}
		dialog.show();
		sendHttpNetRequest();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Logs a page-view analytics event each time the screen resumes.
		MobclickAgent.onEvent(this, "Page_StepList");
	}
}
