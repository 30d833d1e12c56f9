/*
 * Shows one row per PathMap record with its "setup_date" text and its money amount. A "type" of
 * "in" is labelled as income with a "+" sign. Every other type is labelled as a withdrawal with a
 * "-" sign and a different color.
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

/**
 *   提现记录
 */
public class UserWithdrawalsAdapter extends BaseAdapter {
	/**
	 * This initial list is replaced by the constructor's argument, which is held as given.
	 */
	private List<PathMap> list=new ArrayList<PathMap>();
	private LayoutInflater inflater;
	private Holder holder=null;
	public UserWithdrawalsAdapter(Context context,List<PathMap> list){
		this.list=list;
		this.inflater=LayoutInflater.from(context);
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
		if(convertView==null){
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_withdarwals_profit, null);
			holder.item_profit_name=(TextView)convertView.findViewById(R.id.item_profit_name);
			holder.item_profit_time=(TextView)convertView.findViewById(R.id.item_profit_time);
			holder.item_profit_price=(TextView)convertView.findViewById(R.id.item_profit_price);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		
		// The date text is shown exactly as stored in the record.
		holder.item_profit_time.setText(list.get(position).getString("setup_date"));
		// Only the exact string "in" counts as income; any other value falls into the withdrawal
		// branch.
		if(list.get(position).getString("type").equals("in")){
			holder.item_profit_name.setText("收益");
			// The money string is shown unchanged, with only the sign prepended.
			holder.item_profit_price.setText("+"+list.get(position).getString("money"));
			holder.item_profit_price.setTextColor(Color.parseColor("#f42635"));
		}else{
			holder.item_profit_name.setText("提现");
			holder.item_profit_price.setText("-"+list.get(position).getString("money"));
			holder.item_profit_price.setTextColor(Color.parseColor("#49bd5f"));
		}
		return convertView;
	}
	private class Holder{
		private TextView item_profit_name;
		private TextView item_profit_price;
		private TextView item_profit_time;
	}
}
