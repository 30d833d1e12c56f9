/*
 * Binds PathMap product entries to market rows showing the highest income rate with "%", two
 * remark texts and the "buynum" count with "份". Each row has three clickable texts, and every tap
 * reports a button code and the row position to the registered OnClickWealth listener. Rows rely
 * on that listener, so setOnClickWealth must be called before any button is tapped.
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

/**
 *    理财建议
 */
public class WealthAdapter extends BaseAdapter {
	/**
	 * This initial list is replaced by the constructor's argument, which is held as given.
	 */
	private List<PathMap> list=new ArrayList<PathMap>();
	private Holder holder=null;
	private LayoutInflater inflater;
	public WealthAdapter(Context context,List<PathMap> list){
		this.list=list;
		this.inflater=LayoutInflater.from(context);
	}
	/**
	 * Must be set before the user taps a row button, since each click calls it without a null
	 * check.
	 */
	private OnClickWealth onClickWealth;

	/**
	 * who is 0 for the qualifications text, 1 for the authorization text and 2 for the buy text;
	 * position is the row's index in the list.
	 */
	public interface OnClickWealth{
		public void onclick(int who,int position);
	}
	public void setOnClickWealth(OnClickWealth onClickWealth){
		this.onClickWealth=onClickWealth;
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
		if(convertView==null){
			holder=new Holder();
			convertView=inflater.inflate(R.layout.item_market, null);
			holder.img_market_logo=(ImageView)convertView.findViewById(R.id.img_market_logo);
			holder.tv_market_rule=(TextView)convertView.findViewById(R.id.tv_market_rule);
			holder.tv_market_remark=(TextView)convertView.findViewById(R.id.tv_market_remark);
			holder.tv_market_remark_center=(TextView)convertView.findViewById(R.id.tv_market_remark_center);
			holder.tv_market_limite=(TextView)convertView.findViewById(R.id.tv_market_limite);
			holder.tv_market_qualifications=(TextView)convertView.findViewById(R.id.tv_market_qualifications);
			holder.tv_market_authorization=(TextView)convertView.findViewById(R.id.tv_market_authorization);
			holder.tv_market_buy=(TextView)convertView.findViewById(R.id.tv_market_buy);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		
		// Values are read from the entry at this position each bind, so a recycled view never
		// keeps an earlier row's text.
		holder.tv_market_rule.setText(list.get(position).getString("highest_income_rate")+"%");
		holder.tv_market_remark.setText(list.get(position).getString("list_tisi"));
		holder.tv_market_remark_center.setText(list.get(position).getString("list_tisi2"));
		holder.tv_market_limite.setText(list.get(position).getString("buynum")+"份");
		// The listeners are reset on every bind so a recycled view reports its current position
		// rather than the one it was first made for.
		holder.tv_market_qualifications.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is captured at bind time, so it matches the list only until the data
				// changes and the list is redrawn.
				onClickWealth.onclick(0, position);
			}
		});
		holder.tv_market_authorization.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickWealth.onclick(1, position);
			}
		});
		holder.tv_market_buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickWealth.onclick(2, position);
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's views so getView looks them up only when it inflates a new row.
	 */
	private class Holder{
		private ImageView img_market_logo;
		private TextView tv_market_rule;
		private TextView tv_market_remark;
		private TextView tv_market_remark_center;
		private TextView tv_market_limite;
		private TextView tv_market_qualifications;
		private TextView tv_market_authorization;
		private TextView tv_market_buy;
	}
}
