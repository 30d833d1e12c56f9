/*
 * Adapter that renders each invitation history entry as a row with a user name, a date and a
 * colored status label. Rows are recycled through a view holder stored in the view's tag, so the
 * three TextViews are looked up only when a row is first inflated.
 */
package com.ralterex.run.happy;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;

import java.util.List;

/**
 * 邀请好友历史记录
 */
public class InvitationHistotyAdapter extends BaseAdapter {

	private Context context;

	private List<PathMap> historys;

	public InvitationHistotyAdapter(Context context, List<PathMap> historys) {
		super();
		this.context = context;
		this.historys = historys;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return historys == null ? 0 : historys.size();
	}

	@Override
	public Object getItem(int position) {
		return historys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PathMap historyData = historys.get(position);
		Viewholder viewholder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_invitation_history, null);
			viewholder = new Viewholder();
			viewholder.tv_date = (TextView) convertView
					.findViewById(R.id.item_invitation_history_tv_date);
			viewholder.tv_status = (TextView) convertView
					.findViewById(R.id.item_invitation_history_tv_status);
			viewholder.tv_userName = (TextView) convertView
					.findViewById(R.id.item_invitation_history_tv_username);
			convertView.setTag(viewholder);
		} else {
			// A recycled row reuses the holder saved in its tag, so no view lookups are repeated.
			viewholder = (Viewholder) convertView.getTag();
		}
		viewholder.tv_userName.setText(historyData.getString("username"));
		viewholder.tv_date.setText(historyData.getString("setup_date"));
		// Status N gives a grey label, Y a green one, and any other value a blue one; color and
		// text are set on every call because recycled rows keep their previous values.
		String status = historyData.getString("status");
		if (status.equals("N")) {
			viewholder.tv_status.setTextColor(Color.parseColor("#bcbcbc"));
			viewholder.tv_status.setText("待下载");
		} else if (status.equals("Y")) {
			viewholder.tv_status.setText("邀请成功");
			viewholder.tv_status.setTextColor(Color.parseColor("#1dc03f"));
		} else {
			viewholder.tv_status.setText("待手机绑定");
			viewholder.tv_status.setTextColor(Color.parseColor("#5aa4f7"));
		}

		return convertView;
	}

	private static class Viewholder {
		TextView tv_userName, tv_date, tv_status;
	}
}
