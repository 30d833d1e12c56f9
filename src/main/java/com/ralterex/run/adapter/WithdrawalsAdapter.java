/*
 * Shows one row per policy map with its name, price prefixed by a currency sign, policy number, a
 * status label chosen from "sign_isok" and a date from "pay_time". Row buttons do not act
 * themselves: each click calls the OnClickWithdrawals listener with an action code (0 pay, 1
 * receive, 2 see, 3 delete) and the row position. The listener is called without a null check, so
 * setOnClickWithdrawals must be called before any button in a row can be tapped. Rows are reused
 * through a Holder kept in the view tag.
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

public class WithdrawalsAdapter extends BaseAdapter {
	
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * Overwritten on every getView call, so it only refers to the row being bound during that
	 * call.
	 */
	private Holder holder = null;
	private LayoutInflater inflater;
	private OnClickWithdrawals clickWithdrawals;
	
	private class Holder {
		private TextView item_withdrawals_product_name;
		private TextView item_withdrawals_product_price;
		private TextView item_withdrawals_product_id;
		private TextView item_withdrawals_product_status;
		private TextView item_withdrawals_product_effectivedate;
		private TextView tv_withdrawals_pay;
		private TextView tv_withdrawals_receive;
		private TextView tv_withdrawals_see;
		private TextView tv_withdrawals_delete;
	}
	
	public WithdrawalsAdapter(Context context, List<PathMap> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}
	
	public void setOnClickWithdrawals(OnClickWithdrawals clickWithdrawals) {
		this.clickWithdrawals = clickWithdrawals;
	}
	
	/**
	 * Receives the action code and row position, and the implementer looks up the row's map by
	 * that position.
	 */
	public interface OnClickWithdrawals {
		public void onclick(int clickid, int position);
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
			
			convertView = inflater.inflate(R.layout.item_withdrawals, null);
			holder.item_withdrawals_product_name = (TextView)convertView.findViewById(R.id.item_withdrawals_product_name);
			holder.item_withdrawals_product_price = (TextView)convertView.findViewById(R.id.item_withdrawals_product_price);
			holder.item_withdrawals_product_id = (TextView)convertView.findViewById(R.id.item_withdrawals_product_id);
			holder.item_withdrawals_product_status = (TextView)convertView.findViewById(R.id.item_withdrawals_product_status);
			holder.item_withdrawals_product_effectivedate = (TextView)convertView.findViewById(R.id.item_withdrawals_product_effectivedate);
			holder.tv_withdrawals_pay = (TextView)convertView.findViewById(R.id.tv_withdrawals_pay);
			holder.tv_withdrawals_receive = (TextView)convertView.findViewById(R.id.tv_withdrawals_receive);
			holder.tv_withdrawals_see = (TextView)convertView.findViewById(R.id.tv_withdrawals_see);
			holder.tv_withdrawals_delete = (TextView)convertView.findViewById(R.id.tv_withdrawals_delete);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		holder.item_withdrawals_product_name.setText(list.get(position).getString("cpname"));
		// The currency sign is prefixed to the raw "value" string with no number formatting.
		holder.item_withdrawals_product_price.setText("¥"+list.get(position).getString("value"));
		holder.item_withdrawals_product_id.setText(list.get(position).getString("PolicyNo"));
		
		final String sign_isok = list.get(position).getString("sign_isok");
		if (sign_isok.equals("W")) {
			holder.item_withdrawals_product_status.setText("待签单");
			holder.item_withdrawals_product_effectivedate.setText(list.get(position).getString("pay_time"));
		}else if (sign_isok.equals("Y")) {
			holder.item_withdrawals_product_status.setText("承保有效");
			// The "Y" case puts a second line under the date, while the "W" and "N" cases show the
			// date alone.
			holder.item_withdrawals_product_effectivedate.setText(list.get(position).getString("pay_time")+"\n零时");
		}else if (sign_isok.equals("N")) {
			holder.item_withdrawals_product_status.setText("已退保");
			holder.item_withdrawals_product_effectivedate.setText(list.get(position).getString("pay_time"));
		}
		
		String status = list.get(position).getString("status");
		// Each branch sets both buttons' visibility and listeners, clearing the unused one, so a
		// reused row cannot keep a button or click handler from a row with a different status.
		if (status.equals("waitpay")) {
			holder.tv_withdrawals_pay.setVisibility(View.VISIBLE);
			holder.tv_withdrawals_receive.setVisibility(View.GONE);
			holder.tv_withdrawals_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickWithdrawals.onclick(0, position);
				}
			});
			holder.tv_withdrawals_receive.setOnClickListener(null);
		}else if (status.equals("payok")) {
			holder.tv_withdrawals_pay.setVisibility(View.GONE);
			holder.tv_withdrawals_receive.setVisibility(View.VISIBLE);
			holder.tv_withdrawals_pay.setOnClickListener(null);
			holder.tv_withdrawals_receive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickWithdrawals.onclick(1, position);
				}
			});
		}else{
			holder.tv_withdrawals_pay.setVisibility(View.GONE);
			holder.tv_withdrawals_receive.setVisibility(View.GONE);
			holder.tv_withdrawals_pay.setOnClickListener(null);
			holder.tv_withdrawals_receive.setOnClickListener(null);
		}
		
		// Only rows whose "is_delete" is "Y" show the delete button, but its click handler is
		// attached on every bind.
		if (list.get(position).getString("is_delete").equals("Y")) {
			holder.tv_withdrawals_delete.setVisibility(View.VISIBLE);
		}else{
			holder.tv_withdrawals_delete.setVisibility(View.GONE);
		}
		
		// The listeners capture the final position parameter, so a reused row reports the position
		// it was last bound to.
		holder.tv_withdrawals_see.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickWithdrawals.onclick(2, position);
			}
		});
		holder.tv_withdrawals_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickWithdrawals.onclick(3, position);
			}
		});
		
		return convertView;
	}

}
