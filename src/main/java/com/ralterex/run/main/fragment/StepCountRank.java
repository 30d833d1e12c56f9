/*
 * Shows a step-count leaderboard inside a header view pager: a header row with the current user's
 * own entry, followed by one row per ranked user. onCreateView stores the inflater and adds the
 * header to the list, then shows a progress dialog and posts the ranking request. The response
 * fills the header through initHeaderData and appends the top list to the shared list, which a
 * fresh MyAdapter then displays. onRefresh clears that list and repeats the request. Each row's
 * heart icon posts a praise request and, on success, updates that row's count and praise flag in
 * place.
 */
package com.ralterex.run.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.HeaderImageLoader;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.widget.HeaderViewPagerFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends HeaderViewPagerFragment, which reaches the scrolling list through getScrollableView.
 */
public class StepCountRank extends HeaderViewPagerFragment {
	private ListView elv_happy_zhonglele;
	private String subscriber_identity;
	/**
	 * The same list object is handed to MyAdapter, so clearing or appending here changes the
	 * adapter's data directly.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private MyAdapter adapter;
	private Context context;
	private LayoutInflater inflater;
	private CircleImageView circle_iv_header;// 头像
	private TextView header_tv_username;// 昵称
	private TextView header_tv_rank;// 名次

	private TextView header_tv_math;// 数字步数
	private TextView header_tv_disc;// 描述

	private TextView header_tv_disc_end;// 末尾描述
	private TextView tv_header_join_count;// 点赞次数
	private TextView person_rank;
	private ImageView iv_header_heart;// 点赞
	private DecimalFormat df = new DecimalFormat("#.##");
	private ProgressBar header_pb;// 进度条
	private boolean isCanHeart;// 可以点赞
	private ImageView goulianlian;
	private SharedPreferences preferences;
	private ProgressDialog dialog;
	private View header, view;
	/**
	 * Created in onCreate and shared by the ranking request, the praise requests and the avatar
	 * image loading.
	 */
	private RequestQueue mQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		preferences = Common.getSharedPreferences(context);
		mQueue = Volley.newRequestQueue(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored first because initListViewHeader inflates the header with this inflater.
		this.inflater = inflater;
		view = inflater.inflate(R.layout.fragment_step_rank, null);
		elv_happy_zhonglele = (ListView) view
				.findViewById(R.id.elv_happy_zhonglele);// 查找排行的listview
		// The header is added before initListView, whose response later calls setAdapter. On older
		// platform versions, ListView requires header views to be added before the adapter is set.
		initListViewHeader();
		initListView();
		return view;
	}

	/**
	 * Creates a new dialog on every call and replaces the field, so dismissDialog closes only the
	 * most recent one. The dialog can be closed with Back but not by touching outside it, and its
	 * window is drawn at 80% opacity.
	 */
	private void starDialogInfo() {
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.8f;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Null-checked so every response path can call it.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void initListView() {
		starDialogInfo();// 启动进度对话框
		initListViewData();// 请求网络数据

	}

	/**
	 * The header reuses the row layout. The rank number and the goulianlian image are hidden here
	 * because only ranked rows show them.
	 */
	private void initListViewHeader() {

		header = inflater.inflate(R.layout.listview_header_daqian, null);
		person_rank = (TextView) header.findViewById(R.id.person_rank);// 名次
		circle_iv_header = (CircleImageView) header
				.findViewById(R.id.circle_iv_header);// 头像
		tv_header_join_count = (TextView) header
				.findViewById(R.id.tv_header_join_count);// 点赞次数
		iv_header_heart = (ImageView) header.findViewById(R.id.iv_header_heart);// 点赞
		header_tv_username = (TextView) header
				.findViewById(R.id.header_tv_username);// 昵称
		header_tv_rank = (TextView) header.findViewById(R.id.header_tv_rank);// 名次
		header_tv_math = (TextView) header
				.findViewById(R.id.header_tv_math);// 数字
		header_tv_disc_end = (TextView) header
				.findViewById(R.id.header_tv_disc_end);// 步
		header_tv_disc = (TextView) header.findViewById(R.id.header_tv_disc);// 描述
		header_pb = (ProgressBar) header.findViewById(R.id.header_pb);// 进度条
		goulianlian = (ImageView) header.findViewById(R.id.goulianlian);

		goulianlian.setVisibility(View.GONE);
		person_rank.setVisibility(View.GONE);
		elv_happy_zhonglele.addHeaderView(header);// 添加headerview

	}

	@Override
	public View getScrollableView() {
		return elv_happy_zhonglele;
	}

	// 初始化排行数据
	private void initListViewData() {
		// Sends the user token as the POST form field "token" (see getParams below) and parses the
		// body with PathMap.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.example/system/index.php/Promotion/TopList/index/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so the dialog closes whatever the status.
						dismissDialog();
						PathMap result = new PathMap(response);
						// Only status 200 together with success "yes" updates the screen; any
						// other response leaves the current header and list unchanged.
						if (result.getInt("status") == 200
								&& result.getString("success").equals("yes")) {
							if (result.getPathMap("show_data") != null) {
								PathMap p = result.getPathMap("show_data");

								if (p.getPathMap("myinfo") != null) {
									PathMap myinfo = p.getPathMap("myinfo");
									initHeaderData(myinfo);
								}
								if (p.getList("toplist", PathMap.class) != null) {
									// addAll appends, so a reload would stack duplicate rows
									// unless onRefresh clears the list first. A new adapter is
									// built on each successful load.
									list.addAll(p.getList("toplist",
											PathMap.class));
									adapter = new MyAdapter(getActivity(),
											list, elv_happy_zhonglele);
									elv_happy_zhonglele.setAdapter(adapter);
								}
							}
						} else {
							dismissDialog();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissDialog();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 初始化自己的数据
	 */
	protected void initHeaderData(PathMap myinfo) {

		// Each header field is set only when its key is present; otherwise the layout's default
		// stays. For example, mynumlist "5" shows "第5名".
		if (myinfo.getString("head_portrait") != null) {
			// 加载图片
			HeaderImageLoader.headerImageLoad(mQueue,
					myinfo.getString("head_portrait"), circle_iv_header,
					R.drawable.header_in_position,
					R.drawable.header_in_position, 180, 180);
		}

		if (myinfo.getString("fullname") != null) {
			// 昵称
			header_tv_username.setText(myinfo.getString("fullname"));
		}

		if (myinfo.getString("mynumlist") != null) {
			// 名次
			header_tv_rank.setText("第" + myinfo.getString("mynumlist") + "名");
		}

		// The user's own step count is shown without a progress bar; the bar is hidden below once
		// the header is filled.
		if (myinfo.getString("mynum") != null) {
			String num = myinfo.getString("mynum");
			// 设置其他
			header_tv_math.setText(num);
			header_tv_disc_end.setText("步");

		}

		if (myinfo.getString("mypraiseNum") != null) {
			// 点赞的次数
			tv_header_join_count.setText(myinfo.getString("mypraiseNum"));
		}

		header_pb.setVisibility(View.GONE);

	}

	/**
	 * Clears the shared list and notifies the adapter so stale rows vanish while the new request
	 * runs, then reloads the same way as the first load.
	 */
	public void onRefresh() {
		list.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		starDialogInfo();// 启动进度对话框
		initListViewData();

	}

	/**
	 * Binds ranked users to rows built from the same layout as the header, showing rank, avatar,
	 * name, step count with a progress bar, and praise count.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<PathMap> list;
		private Context context;
		private ListView listView;

		/**
		 * A null list is replaced by an empty one, so getCount still works.
		 */
		public MyAdapter(Context context, List<PathMap> list, ListView listView) {
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<PathMap>();
			}
			this.context = context;
			this.listView = listView;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyAdapter.ViewHolder holder;
			// Each child view is looked up only once, when the row is inflated; the views are kept
			// in a ViewHolder tagged on the row, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_header_daqian, null);
				holder.person_rank = (TextView) convertView// 名次
						.findViewById(R.id.person_rank);
				holder.circle_iv_header = (ImageView) convertView// 头像
						.findViewById(R.id.circle_iv_header);
				holder.goulianlian = (ImageView) convertView// 勾连联
						.findViewById(R.id.goulianlian);
				holder.header_tv_username = (TextView) convertView// 昵称
						.findViewById(R.id.header_tv_username);
				holder.header_tv_rank = (TextView) convertView// 名次
						.findViewById(R.id.header_tv_rank);

				holder.header_tv_math = (TextView) convertView// 其他
						.findViewById(R.id.header_tv_math);
				holder.header_tv_disc_end = (TextView) convertView// 步
						.findViewById(R.id.header_tv_disc_end);
				holder.header_tv_disc = (TextView) convertView// 描述
						.findViewById(R.id.header_tv_disc);
				holder.tv_header_join_count = (TextView) convertView// 点赞的个数
						.findViewById(R.id.tv_header_join_count);
				holder.iv_header_heart = (ImageView) convertView// 心
						.findViewById(R.id.iv_header_heart);
				holder.header_pb = (ProgressBar) convertView// 进度条
						.findViewById(R.id.header_pb);

				holder.circle_iv_header.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (MyAdapter.ViewHolder) convertView.getTag();
			}
			final PathMap p = list.get(position);
			// An is_praise of "Y" shows the normal heart and still allows a praise click; "N"
			// shows the clicked heart.
			if (p.getString("is_praise").equals("Y")) {
				// 是否点击赞过了
				holder.iv_header_heart
						.setImageResource(R.drawable.join_heart_normal);
				isCanHeart = true;
			} else if (p.getString("is_praise").equals("N")) {
				holder.iv_header_heart
						.setImageResource(R.drawable.join_heart_click);
				isCanHeart = false;
			}

			// 肯定有排名
			holder.person_rank.setText((position + 1) + "");
			// The rank text is position plus one, so position 0 shows "1". Only the first three
			// positions show the goulianlian image, each with its own drawable (0 gou3, 1 gou2, 2
			// gou1). Later rows hide it so that a recycled top-three row does not keep its image.
			if (position <= 2) {
				holder.goulianlian.setVisibility(View.VISIBLE);
				switch (position) {
				case 0:
					holder.goulianlian.setImageResource(R.drawable.gou3);
					break;
				case 1:
					holder.goulianlian.setImageResource(R.drawable.gou2);
					break;
				case 2:
					holder.goulianlian.setImageResource(R.drawable.gou1);
					break;
				}
			} else {
				holder.goulianlian.setVisibility(View.GONE);
			}
			// 加载头像
			HeaderImageLoader.headerImageLoad(mQueue,
					p.getString("head_portrait"), holder.circle_iv_header,
					R.drawable.header_in_position,
					R.drawable.header_in_position, 180, 180);
			// 昵称
			holder.header_tv_username.setText(p.getString("fullname"));
			// 名次

			holder.header_tv_rank.setVisibility(View.GONE);

			// Rows hide the text rank and show the progress bar, which is the reverse of the
			// header row.
			holder.header_pb.setVisibility(View.VISIBLE);
			p.getString("today_interest_money");
			String num = p.getString("num");
			p.getString("richusername");
			subscriber_identity = p.getString("subscriber_identity");
			// 设置其他
			holder.header_tv_math.setText(num);
			holder.header_tv_disc_end.setText("步");
			// num must be a decimal integer string for parseInt. The bar fills linearly up to
			// 15000 steps and stays full above that: 7500 steps give 7500*100/15000 = 50, and
			// integer division turns 149 steps into 0.
			int stepNum = Integer.parseInt(num);
			if (stepNum > 15000) {
				holder.header_pb.setProgress(100);
			} else {
				int nowPg = stepNum * 100 / 15000;
				holder.header_pb.setProgress(nowPg);
			}

			// Colors the step number and its unit with the opaque ARGB value 0xffff6633.
			holder.header_tv_math.setTextColor(0xffff6633);
			holder.header_tv_disc_end.setTextColor(0xffff6633);
			holder.tv_header_join_count.setText(p.getString("praiseNum"));// 点赞的次数

			// A new listener is set on each bind and captures this row's p and holder, so a
			// recycled view always acts on the user it currently shows.
			holder.iv_header_heart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the flag from p rather than from the icon, so after a successful
					// praise the stored "N" makes the next click show the toast instead of sending
					// another request.
					if ("Y".equals(p.getString("is_praise"))) {// 获取点赞状态
						starDialogInfo();// 启动进度对话框
						StringRequest stringRequest = new StringRequest(
								Request.Method.POST,
								"https://api.example/system/index.php/Promotion/TopList/addPraise/alt/json",
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										dismissDialog();

										PathMap result = new PathMap(response);
										// On status 200 the count is read back from the displayed
										// text and incremented; for example, "12" becomes "13".
										// Writing is_praise "N" and praiseNum into p keeps the row
										// unchanged when notifyDataSetChanged rebinds it.
										if (result.getInt("status") == 200) {
											holder.iv_header_heart
													.setImageResource(R.drawable.join_heart_click);
											String countStr = holder.tv_header_join_count
													.getText().toString();
											int count = Integer
													.parseInt(countStr);
											holder.tv_header_join_count.setText((count + 1)
													+ "");
											p.put("is_praise", "N");
											p.put("praiseNum", count + 1);
											MyAdapter.this.notifyDataSetChanged();

										}

									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										dismissDialog();
									}
								}) {
							@Override
							protected Map<String, String> getParams() {
								Map<String, String> map = new HashMap<String, String>();
								map.put(
										"token",
										preferences.getString("_USER_TOKEN",
												""));
								// The praised user is identified by this row's
								// subscriber_identity, sent together with the same token as the
								// ranking request.
								map.put("praise_subscriber_identity",// 点赞目标的身份ID
										p.getString("subscriber_identity"));
								return map;
							}
						};
						mQueue.add(stringRequest);
					} else {
						Toast.makeText(getActivity(), "你已为他点过赞了", Toast.LENGTH_SHORT).show();
					}
				}
			});

			return convertView;
		}

		/**
		 * Caches a row's child views; it is stored as the row view's tag.
		 */
		class ViewHolder {

			private ImageView circle_iv_header;// 头像
			private TextView header_tv_username;// 昵称
			private TextView header_tv_rank;// 名次

			private TextView header_tv_math;// 数学步数
			private TextView header_tv_disc;// 描述
			private TextView header_tv_disc_end;// 末尾描述
			private TextView tv_header_join_count;// 点赞次数
			private TextView person_rank;
			private ImageView iv_header_heart;// 点赞
			private ProgressBar header_pb;
			private ImageView goulianlian;

		}

	}

}
