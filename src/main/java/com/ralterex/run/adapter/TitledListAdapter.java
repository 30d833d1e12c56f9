/*
 * Lists History runs under title headers, where a header shows only on the first row of each run
 * of equal titles, along with formatted distance, start time, duration and calorie values. Each
 * row's delete icon opens a confirmation dialog. Confirming posts the run's identity and the
 * stored user token through a Volley request queue. When the server replies with status "200", the
 * run is removed from the list and the view is refreshed.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.R;
import com.ralterex.run.entity.History;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.widget.GpsEndDialog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitledListAdapter extends BaseAdapter {

	/**
	 * Must not be null, since getCount and getView call it directly.
	 */
	private List<History> datas;
	private Context context;
	private ViewHolder holder;
	/**
	 * Two decimal places with at least one integer digit, for example 1.234 formats as "1.23".
	 */
	private DecimalFormat df = new DecimalFormat("######0.00");

	
	private SharedPreferences preferences;
	private RequestQueue mQueue;

	public TitledListAdapter(Context context, List<History> datas) {
		this.context = context;
		this.preferences = Common.getSharedPreferences(context);
		// Each adapter instance creates its own Volley request queue for its delete calls.
		this.mQueue = Volley.newRequestQueue(context); 
		this.datas = datas;
	}

	/**
	 * Replaces the held list and redraws; the delete reply calls it with the same list after
	 * removing a run.
	 */
	public void notifycation(List<History> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public History getItem(int position) {
		return datas != null ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem,
					null);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.tv_history_start_time = (TextView) convertView
					.findViewById(R.id.tv_history_start_time);
			holder.tv_history_use_time = (TextView) convertView
					.findViewById(R.id.tv_history_use_time);
			holder.tv_history_cal = (TextView) convertView
					.findViewById(R.id.tv_history_cal);
			holder.delete_sport_note_item = (ImageView) convertView
					.findViewById(R.id.delete_sport_note_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		History h = datas.get(position);
		holder.title.setText(h.getTitle());
		if (h.getDistance() != null && !h.getDistance().isEmpty()) {
			// The stored distance string is parsed and divided by 1000 before formatting, so
			// "5230" shows "5.23".
			holder.content.setText(df.format(Float.parseFloat(h.getDistance()) / 1000));
		}

		String utime = h.getStartTime();

		// Only the part after the first space of the start time is shown, so the value must
		// contain a space or indexing [1] throws.
		String[] dateAndTime = utime.split(" ");

		holder.tv_history_start_time.setText(dateAndTime[1]);

		holder.tv_history_use_time.setText(h.getUseTime());

		if (h.getCalorie() != null && !h.getCalorie().isEmpty()) {
			holder.tv_history_cal.setText(df.format(Float.parseFloat(h.getCalorie())));
		}
		// 删除记录
		holder.delete_sport_note_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the position from bind time; the dialog reads the run at that position when
				// it opens.
				startAlertDialog(position);

			}

		});

		// The first row always shows its title, and each later row shows it only when it differs
		// from the previous row's title. Titles A, A, B give visible, gone, visible.
		if (position == 0)
			holder.title.setVisibility(View.VISIBLE);
		else if (position < getCount()
				&& !datas.get(position).getTitle()
						.equals(datas.get(position - 1).getTitle()))
			holder.title.setVisibility(View.VISIBLE);
		else
			holder.title.setVisibility(View.GONE);
		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView content;
		TextView tv_history_start_time;
		TextView tv_history_use_time;
		TextView tv_history_cal;
		ImageView delete_sport_note_item;
	}

	/**
	 * 请求服务器删除一条跑步记录
	 */
	private void sendDeleteRequset(final History h) {

		// The row is removed only when the reply's status is "200"; any other status shows
		// nothing. The run is the one taken when its delete button was tapped, wherever its row
		// sits when the reply arrives.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.runner.example/system/index.php/Client/GpsTrail/delOneTrail/alt/json ",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						// Parses the reply body and compares its "status" value as a string.
						PathMap po = new PathMap(response);

						if (po.getString("status").equals("200")) {
							// 删除数据成功
							datas.remove(h);
							// Removes the run by object, not by index, then refreshes through
							// notifycation.
							notifycation(datas);
							Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
									.show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP errors only show a failure toast and leave the list as
						// it is.
						Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {

				Map<String, String> map = new HashMap<String, String>();
				// Sends an empty token when none is stored.
				map.put("token", preferences.getString("_USER_TOKEN", ""));
				// The run's identity tells the server which record to delete.
				map.put("identity", h.getIdentity());
				return map;

			}

		};
		// Volley runs the request off the main thread and delivers both listeners back on the main
		// thread.
		mQueue.add(stringRequest);
	}

	/**
	 * 确认删除对话框
	 */
	private void startAlertDialog(final int position) {
		// The History is taken when the dialog opens, so confirming deletes that run even if rows
		// move before the tap.
		final History h = datas.get(position);

		GpsEndDialog.Builder builder = new GpsEndDialog.Builder(context);
		builder.setMessage("您确定要删除吗？");
		builder.setTitle("删除提示");

		// Confirm dismisses the dialog and sends the delete request; cancel only dismisses it.
		builder.setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				sendDeleteRequset(h);

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});

		builder.create().show();
	}
}
