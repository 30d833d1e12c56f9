/*
 * Lists personal asset entries, one row each with title, amount, start date and type name, all
 * read by key from the row's PathMap. The amount's text colour depends on the status field: status
 * Y gets one colour and any other value another.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class PersonAssetsAdapter extends BaseAdapter {

	private Context mContext;
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Holder of the row being bound; getView reassigns it on every call.
	 */
	private Holder holder=null;
	
	public PersonAssetsAdapter(Context context, List<PathMap> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		mContext = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_person_assets, null);
			holder.tv_person_title = (TextView) convertView.findViewById(R.id.tv_person_title);
			holder.tv_person_money = (TextView) convertView.findViewById(R.id.tv_person_money);
			holder.tv_person_date = (TextView) convertView.findViewById(R.id.tv_person_date);
			holder.tv_person_type = (TextView) convertView.findViewById(R.id.tv_person_type);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.tv_person_title.setText(list.get(position).getString("title"));
		// Both branches set a colour because a recycled row keeps the colour of the row it last
		// showed. equals is called on the status value, so every row needs one.
		if (list.get(position).getString("status").equals("Y")) {
			holder.tv_person_money.setTextColor(Color.parseColor("#42b026"));
		}else {
			holder.tv_person_money.setTextColor(Color.parseColor("#A6A6A6"));
		}
		// Text is set after the colour, but both are applied before the view is returned, so the
		// order does not matter.
		holder.tv_person_money.setText(list.get(position).getString("money"));
		holder.tv_person_date.setText(list.get(position).getString("start_date"));
		holder.tv_person_type.setText(list.get(position).getString("name"));
		
		return convertView;
	}

	private class Holder {
		private TextView tv_person_title,tv_person_money,tv_person_date,tv_person_type;
	}

}
