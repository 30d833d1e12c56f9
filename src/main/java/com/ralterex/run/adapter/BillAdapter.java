/*
 * Renders PathMap bill records as item_bill rows, each with an icon chosen from record_type, the
 * description, the setup date, a signed amount and a status label taken from the disabled flag.
 * Rows are inflated once and then recycled, with their five views cached in a Holder kept in the
 * view tag. Every value is read as a string from the record at the given position, and the
 * constructor keeps the caller's list as it is.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class BillAdapter extends BaseAdapter {

	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Scratch reference overwritten on each bind, so it holds no state between rows.
	 */
	private Holder holder = null;

	public BillAdapter(Context context, List<PathMap> billList) {
		this.list = billList;
		// 实例化
		inflater = LayoutInflater.from(context);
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
		// A new row is inflated and its views are looked up only when there is no recycled view;
		// otherwise the cached Holder is taken back from the tag.
		if (convertView == null) {
			holder = new Holder();
			// 关联布局文件：将xml布局转化成View对象（或控件）
			convertView = inflater.inflate(R.layout.item_bill, null);
			// 获得控件
			holder.img_bill_type = (ImageView) convertView
					.findViewById(R.id.img_bill_type);
			holder.tv_bill_title = (TextView) convertView
					.findViewById(R.id.tv_bill_title);
			holder.tv_bill_time = (TextView) convertView
					.findViewById(R.id.tv_bill_time);
			holder.tv_bill_price = (TextView) convertView
					.findViewById(R.id.tv_bill_price);
			holder.tv_bill_type = (TextView) convertView
					.findViewById(R.id.tv_bill_type);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 设置数据
		if (list.get(position).getString("record_type").equals("expand")) {
			// record_type is compared as an exact, case-sensitive string, and the chain stops at
			// the first match; "capital" and "capitalshare" share one icon.
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_2);
		} else if (list.get(position).getString("record_type").equals("blank")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_1);
		} else if (list.get(position).getString("record_type")
				.equals("surrender")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_4);
		} else if (list.get(position).getString("record_type").equals("income")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_3);
		} else if (list.get(position).getString("record_type").equals("gift")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_5);
		} else if (list.get(position).getString("record_type")
				.equals("giftout")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_6);
		} else if (list.get(position).getString("record_type")
				.equals("capital")
				|| list.get(position).getString("record_type")
						.equals("capitalshare")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_7);
		} else if (list.get(position).getString("record_type").equals("task")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_8);
		} else if (list.get(position).getString("record_type")
				.equals("activity")) {
			holder.img_bill_type.setImageResource(R.drawable.icon_bill_9);
		}

		holder.tv_bill_title.setText(list.get(position).getString("description"));
		holder.tv_bill_time.setText(list.get(position).getString("setup_date"));

		// Only the exact type "in" gets a plus sign and the first colour, and every other type
		// gets a minus sign and the second colour. For example, money "12.50" with type "in" shows
		// "+12.50", and the same money with type "out" shows "-12.50".
		if (list.get(position).getString("type").equals("in")) {
			holder.tv_bill_price.setText("+"
					+ list.get(position).getString("money"));
			holder.tv_bill_price.setTextColor(Color.parseColor("#f42635"));
		} else {
			holder.tv_bill_price.setText("-"
					+ list.get(position).getString("money"));
			holder.tv_bill_price.setTextColor(Color.parseColor("#49bd5f"));
		}

		// A label is written only for the two values "Y" and "N", each with its own fixed text.
		if (list.get(position).getString("disabled").equals("Y")) {
			holder.tv_bill_type.setText("交易成功");
		} else if (list.get(position).getString("disabled").equals("N")) {
			holder.tv_bill_type.setText("处理中");
		}

		return convertView;
	}

	/**
	 * Per-row cache of the five views found when the row is inflated, so a recycled row can be
	 * rebound without searching its view tree.
	 */
	private class Holder {
		// 定义对象
		private ImageView img_bill_type;
		private TextView tv_bill_title;
		private TextView tv_bill_time;
		private TextView tv_bill_price;
		private TextView tv_bill_type;
	}

}
