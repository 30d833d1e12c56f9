package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterex.run.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the drop-down list shown by SpinerPopWindow. Each row shows the item's toString();
 * the selected row is drawn in the accent colour.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

	/**
	 * Told which row of the drop-down was picked.
	 */
	public static interface IOnItemSelectListener {
		public void onItemClick(int pos);
	}

	private LayoutInflater inflater;
	private List<T> mObjects = new ArrayList<T>();
	private int mSelectItem = 0;

	public AbstractSpinerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the rows with a copy of objects and marks selIndex as the selected one.
	 */
	public void refreshData(List<T> objects, int selIndex) {
		mObjects.clear();
		if (objects != null) {
			mObjects.addAll(objects);
		}
		setSelectIndex(selIndex);
		notifyDataSetChanged();
	}

	public void setSelectIndex(int selIndex) {
		if (selIndex < 0 || selIndex >= mObjects.size()) {
			selIndex = 0;
		}
		mSelectItem = selIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spiner_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_spiner_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mTextView.setText(String.valueOf(mObjects.get(pos)));
		viewHolder.mTextView.setTextColor(pos == mSelectItem ? Color.parseColor("#FF6633") : Color.parseColor("#585858"));
		return convertView;
	}

	private static class ViewHolder {
		private TextView mTextView;
	}
}
