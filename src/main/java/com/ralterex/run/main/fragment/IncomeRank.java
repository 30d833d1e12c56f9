/*
 * Shows a ranking of today's income inside a HeaderViewPager container. A single POST with the
 * user token returns the current user's own entry (myinfo), which fills a header row, and a top
 * list, which MyAdapter shows as rows built from the same layout. Each row has a heart button that
 * posts a like for that row's user and, on success, updates the heart image and count both in the
 * row and in the row's data map. A progress dialog is shown while the list or a like request is in
 * flight and is dismissed by the success, failure or error path.
 */
package com.ralterex.run.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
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

public class IncomeRank extends HeaderViewPagerFragment implements
		AbsListView.OnScrollListener {

	private ListView elv_happy_zhonglele;

	private TextView person_rank;
	private CircleImageView circle_iv_header;
	private TextView tv_header_join_count;
	private ImageView iv_header_heart;
	private TextView header_tv_username;
	private TextView header_tv_rank;
	private TextView header_tv_math;
	private TextView header_tv_disc;
	private TextView header_tv_disc_end;
	private ImageView goulianlian;

	private ProgressBar header_pb;
	private ProgressDialog dialog;

	private RequestQueue mQueue;
	private View view;
	private View header;
	private List<PathMap> list;

	private LayoutInflater inflater;
	private SharedPreferences preferences;
	private MyAdapter adapter;
	
	
	/**
	 * Writes at most two fraction digits and drops trailing zeros: 3.456 becomes "3.46", 8.5 stays
	 * "8.5", 7.0 becomes "7".
	 */
	private DecimalFormat df = new DecimalFormat("#.##");
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		preferences = Common.getSharedPreferences(context);
		// This queue is used for the list request, the like requests and the avatar loads through
		// HeaderImageLoader.
		mQueue = Volley.newRequestQueue(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.fragment_step_rank, null);
		elv_happy_zhonglele = (ListView) view
				.findViewById(R.id.elv_happy_zhonglele);

		// The header is added before any adapter is set, which ListView on older Android versions
		// requires. The adapter is only set later, in the response.
		initListViewHeader();
		initListView();
		return view;
	}

	/**
	 * Creates a new dialog on each call and keeps only the latest one in the field, so that is the
	 * one dismissDialog closes. The back key can cancel it but a touch outside cannot. Its window
	 * is drawn at 80% opacity in the centre of the screen.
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

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void initListView() {
		starDialogInfo();
		initListViewData();
	}

	/**
	 * The header reuses the row layout. The position number and medal image are hidden because the
	 * header shows the user's own rank text instead.
	 */
	private void initListViewHeader() {
		header = inflater.inflate(R.layout.listview_header_daqian, null);
		person_rank = (TextView) header.findViewById(R.id.person_rank);
		circle_iv_header = (CircleImageView) header
				.findViewById(R.id.circle_iv_header);
		tv_header_join_count = (TextView) header
				.findViewById(R.id.tv_header_join_count);
		iv_header_heart = (ImageView) header
				.findViewById(R.id.iv_header_heart);

		header_tv_username = (TextView) header
				.findViewById(R.id.header_tv_username);
		header_tv_rank = (TextView) header.findViewById(R.id.header_tv_rank);
		header_tv_math = (TextView) header.findViewById(R.id.header_tv_math);
		header_tv_disc_end = (TextView) header
				.findViewById(R.id.header_tv_disc_end);
		header_tv_disc = (TextView) header.findViewById(R.id.header_tv_disc);
		header_pb = (ProgressBar) header.findViewById(R.id.header_pb);
		goulianlian = (ImageView) header
				.findViewById(R.id.goulianlian);
		goulianlian.setVisibility(View.GONE);
		person_rank.setVisibility(View.GONE);
		elv_happy_zhonglele.addHeaderView(header);
	}

	private void initListViewData() {
		StringRequest stringRequest = new StringRequest(
				Method.POST,
				"https://api.corn-run.example/system/index.php/Promotion/TopList/interestTopList/alt/json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dismissDialog();
						PathMap result = new PathMap(response);
						// The request counts as a success only when status is 200 and success is
						// "yes"; otherwise the dialog is closed and the header and list stay as
						// they were.
						if (result.getInt("status") == 200 && result.getString("success").equals("yes")) {
							if (result.getPathMap("show_data") != null) {
								PathMap p = result.getPathMap("show_data");
								if (p.getPathMap("myinfo") != null) {
									PathMap myinfo = p.getPathMap("myinfo");
									initHeaderData(myinfo);
								}
								if (p.getList("toplist", PathMap.class) != null) {
									// Each successful load replaces both the list and the adapter.
									// Because list is only ever set together with adapter, a
									// non-null list means adapter is set too, which onRefresh
									// depends on.
									list = p.getList("toplist", PathMap.class);
									adapter = new MyAdapter(getActivity(), list);
									elv_happy_zhonglele.setAdapter(adapter);
								}
							}

						}else{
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
	 * Each header field is filled only when the server sent it. For example, mynumlist "5" shows
	 * as "第5名" and interest_money "3.456" shows as "3.46". The progress bar is hidden at the end
	 * in every case.
	 */
	protected void initHeaderData(PathMap myinfo) {
		if (myinfo.getString("head_portrait") != null) {
			HeaderImageLoader.headerImageLoad(mQueue,
					myinfo.getString("head_portrait"), circle_iv_header,
					R.drawable.header_in_position,
					R.drawable.header_in_position, 180, 180);
		}
		if (myinfo.getString("fullname") != null) {
			header_tv_username.setText(myinfo.getString("fullname"));
		}
		if (myinfo.getString("mynumlist") != null) {
			header_tv_rank.setText("第" + myinfo.getString("mynumlist")
					+ "名");
		}
		if (myinfo.getString("interest_money") != null) {
			double interest_money = Double.parseDouble(myinfo
					.getString("interest_money"));
			
			header_tv_disc.setText("今日收益");
			header_tv_math.setText(df.format(interest_money));
			header_tv_disc_end.setText("元");
		}
		if (myinfo.getString("mypraiseNum") != null) {
			tv_header_join_count
					.setText(myinfo.getString("mypraiseNum"));
		}
		header_pb.setVisibility(View.GONE);
	}

	private class MyAdapter extends BaseAdapter {
		private Context context;
		private List<PathMap> list;

		public MyAdapter(Context context, List<PathMap> list) {
			// A null list becomes an empty one, so getCount returns 0 instead of failing.
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<PathMap>();
			}
			this.context = context;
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
			// Inflates a fresh row on every call and does not reuse convertView, so the click
			// listener and views below belong to this position only.
			final View view = LayoutInflater.from(context).inflate(
					R.layout.listview_header_daqian, null);
			TextView person_rank = (TextView) view
					.findViewById(R.id.person_rank);
			ImageView circle_iv_header = (ImageView) view
					.findViewById(R.id.circle_iv_header);
			ImageView goulianlian = (ImageView) view
					.findViewById(R.id.goulianlian);
			final TextView header_tv_username = (TextView) view
					.findViewById(R.id.header_tv_username);
			final TextView header_tv_rank = (TextView) view
					.findViewById(R.id.header_tv_rank);
			final TextView header_tv_math = (TextView) view
					.findViewById(R.id.header_tv_math);
			final TextView header_tv_disc = (TextView) view
					.findViewById(R.id.header_tv_disc);
			final TextView header_tv_disc_end = (TextView) view
					.findViewById(R.id.header_tv_disc_end);
			final TextView tv_header_join_count = (TextView) view
					.findViewById(R.id.tv_header_join_count);
			final ImageView iv_header_heart = (ImageView) view
					.findViewById(R.id.iv_header_heart);
			ProgressBar header_pb = (ProgressBar) view
					.findViewById(R.id.header_pb);
			final PathMap p = list.get(position);
			// In this data "Y" means the user may still like this person and shows the normal
			// heart; "N" means already liked and shows the clicked heart.
			if (p.getString("is_praise").equals("Y")) {
				iv_header_heart
						.setImageResource(R.drawable.join_heart_normal);
			} else if (p.getString("is_praise").equals("N")) {
				iv_header_heart
						.setImageResource(R.drawable.join_heart_click);
			}
			// The rank shown comes from the position: position 0 shows "1".
			person_rank.setText("" + (position + 1));
			// The first three positions get a medal image (0 gou3, 1 gou2, 2 gou1); every later
			// row hides it.
			if (position <= 2) {
				goulianlian.setVisibility(View.VISIBLE);
				switch (position) {
				case 0:
					goulianlian.setImageResource(R.drawable.gou3);
					break;
				case 1:
					goulianlian.setImageResource(R.drawable.gou2);
					break;
				case 2:
					goulianlian.setImageResource(R.drawable.gou1);
				}
			} else {
				goulianlian.setVisibility(View.GONE);
			}
			HeaderImageLoader.headerImageLoad(mQueue, p
					.getString("head_portrait"), circle_iv_header,
					R.drawable.header_in_position,
					R.drawable.header_in_position, 180, 180);
			header_tv_username.setText(p.getString("fullname"));
			header_tv_rank.setVisibility(View.GONE);
			header_pb.setVisibility(View.GONE);

			// Today's income is parsed to a double, formatted with df, and shown in orange (rgb
			// 255, 102, 51) together with its label and unit.
			double interest_money = Double.parseDouble(p.getString("today_interest_money"));
			header_tv_disc.setText("今日收益");
			header_tv_disc.setTextColor(Color.rgb(255, 102, 51));
			header_tv_disc_end.setText("元");
			header_tv_disc_end.setTextColor(Color.rgb(255, 102, 51));
			header_tv_math.setText(df.format(interest_money));
			header_tv_math.setTextColor(Color.rgb(255, 102, 51));
			tv_header_join_count.setText(p.getString("praiseNum"));
			iv_header_heart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// only rows not yet liked can be liked
					if ("Y".equals(p.getString("is_praise"))) {
						// 点赞
						starDialogInfo();
						StringRequest stringRequest = new StringRequest(
								Method.POST,
								"https://api.corn-run.example/system/index.php/Promotion/TopList/addPraise/alt/json",
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {

										dismissDialog();
										PathMap result = new PathMap(response);
										if (result.getInt("status") == 200) {
											iv_header_heart
													.setImageResource(R.drawable.join_heart_click);
											// The new count is the number currently shown plus
											// one: "7" becomes "8".
											String countStr = tv_header_join_count
													.getText().toString();
											int count = Integer
													.parseInt(countStr);
											tv_header_join_count.setText(""
													+ (count + 1));
											// The row map is updated too, so when
											// notifyDataSetChanged rebuilds the row, getView shows
											// the liked heart and the new count rather than the
											// values from before.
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
								map.put("token",
										preferences.getString("_USER_TOKEN", ""));
								// The liked user is identified by this row's subscriber_identity,
								// sent along with the caller's token.
								map.put("praise_subscriber_identity",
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
			return view;
		}
	}

	@Override
	public View getScrollableView() {
		return elv_happy_zhonglele;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Empties the current rows at once, then shows the dialog and reloads. On success the response
	 * supplies a new list and adapter.
	 */
	public void onRefresh() {
		if (list != null) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		starDialogInfo();
		initListViewData();
	}
}
