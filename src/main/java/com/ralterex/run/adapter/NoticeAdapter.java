/*
 * Turns a list of PathMap notices into rows, reusing recycled row views through a Holder kept in
 * each view's tag. The constructor keeps the caller's list itself rather than a copy, so changes
 * to it appear after notifyDataSetChanged.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表适配器：标题、摘要、时间，is_check 不为 "Y"（未读）时显示红点
 */
public class NoticeAdapter extends BaseAdapter {

	private Context mContext;
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Holds only the holder of the row being bound; each row's own holder lives in its tag.
	 */
	private Holder holder = null;

	public NoticeAdapter(Context context, List<PathMap> list) {
		this.list = list;
		mContext = context;
		inflater = LayoutInflater.from(mContext);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_notice, null);
			holder.view_notice_dot = convertView.findViewById(R.id.view_notice_dot);
			holder.tv_notice_title = (TextView) convertView.findViewById(R.id.tv_notice_title);
			holder.tv_notice_description = (TextView) convertView.findViewById(R.id.tv_notice_description);
			holder.tv_notice_time = (TextView) convertView.findViewById(R.id.tv_notice_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Every state is set in both branches below, because a recycled row may still show another
		// notice's read state.
		PathMap item = list.get(position);
		// A missing key shows as an empty string rather than null.
		holder.tv_notice_title.setText(item.getString("title", ""));
		holder.tv_notice_description.setText(item.getString("description", ""));
		holder.tv_notice_time.setText(item.getString("time", ""));
		// 已读的通知不显示红点，标题变灰
		if ("Y".equals(item.getString("is_check", "N"))) {
			// INVISIBLE keeps the dot's space, so titles stay aligned between read and unread
			// rows.
			holder.view_notice_dot.setVisibility(View.INVISIBLE);
			holder.tv_notice_title.setTextColor(0xFF828282);
		} else {
			// Reached for any value other than exactly "Y", including a missing is_check, which
			// defaults to "N".
			holder.view_notice_dot.setVisibility(View.VISIBLE);
			holder.tv_notice_title.setTextColor(0xFF333333);
		}
		return convertView;
	}

	private class Holder {
		View view_notice_dot;
		TextView tv_notice_title, tv_notice_description, tv_notice_time;
	}
}
