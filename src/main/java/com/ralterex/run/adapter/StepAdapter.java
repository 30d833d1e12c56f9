/*
 * Lists step records with their count and date, marking each row by two Y/N flags: is_perfect
 * shows a pass icon and switches the count's text colour, and is_double shows a second icon.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class StepAdapter extends BaseAdapter {

	private Context mContext;
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Holder of the row being bound; getView reassigns it on every call.
	 */
	private Holder holder=null;
	
	public StepAdapter(Context context, List<PathMap> list) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_daqian, null);
			holder.tv_step_num = (TextView) convertView.findViewById(R.id.tv_step_num);
			holder.tv_step_time = (TextView) convertView.findViewById(R.id.tv_step_time);
			holder.img_step_pass = (ImageView) convertView.findViewById(R.id.img_step_pass);
			holder.img_step_saturday = (ImageView) convertView.findViewById(R.id.img_step_saturday);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		// num and setup_date are shown as given, with no formatting.
		holder.tv_step_num.setText(list.get(position).getString("num"));
		holder.tv_step_time.setText(list.get(position).getString("setup_date"));
		// INVISIBLE rather than GONE keeps the icon's space in the layout. Both branches set
		// visibility and colour because a recycled row keeps its previous state.
		if (list.get(position).getString("is_perfect").equals("Y")) {
			holder.img_step_pass.setVisibility(View.VISIBLE);
			holder.tv_step_num.setTextColor(mContext.getResources().getColor(R.color.stepCheckedColor));
		}else {
			holder.img_step_pass.setVisibility(View.INVISIBLE);
			holder.tv_step_num.setTextColor(mContext.getResources().getColor(R.color.stepUncheckedColor));
		}
		// equals is called on the field value, so each row needs is_double present; any value
		// other than Y hides the icon.
		if (list.get(position).getString("is_double").equals("Y")) {
			holder.img_step_saturday.setVisibility(View.VISIBLE);
		}else {
			holder.img_step_saturday.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class Holder {
		private TextView tv_step_num,tv_step_time;
		private ImageView img_step_pass,img_step_saturday;
	}

}
