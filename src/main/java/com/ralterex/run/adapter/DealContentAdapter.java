/*
 * Feeds deal rows into a list that shows sticky date headers and a section index. The constructor
 * records where each run of equal setup_time values starts in tagList, and that run's text in
 * tagListChar. The SectionIndexer methods read those arrays, getHeaderId turns a row's setup_time
 * into a numeric header id, and getHeaderView shows that text. The list is kept by reference, so
 * after the caller changes it, restore must rebuild both arrays.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DealContentAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private Context context;

	private List<PathMap> list;

	/**
	 * Start position of each group, in ascending order; built by getTitleCharIndex and null when
	 * the list is empty.
	 */
	private int[] tagList;

	/**
	 * The setup_time text of each group's first row, at the same index as its start in tagList;
	 * returned as the section objects.
	 */
	private String[] tagListChar;

	private ImageLoader imageLoader;

	public DealContentAdapter(Context context,
			List<PathMap> pathMaps) {
		// A null argument becomes an empty list, so getCount and the index builders never
		// dereference null.
		if (pathMaps != null) {
			this.list = pathMaps;
		} else {
			this.list = new ArrayList<PathMap>();
		}
		// tagList must be built before tagListChar, because getTitleChar reads tagList to pick
		// each group's first row.
		tagList = getTitleCharIndex();
		tagListChar = getTitleChar();
		this.context = context;
		// 初始化 ImageLoader
		imageLoader = ImageLoader.getInstance();
		// Configures the process-wide ImageLoader singleton with a default configuration built
		// from this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	/**
	 * For each group start in tagList, reads that row's setup_time; returns null when tagList is
	 * null or empty.
	 */
	private String[] getTitleChar() {
		if (tagList != null && tagList.length > 0) {
			String[] listChar = new String[tagList.length];
			for (int i = 0; i < tagList.length; i++) {
				listChar[i] = list.get(tagList[i]).getString("setup_time");
			}
			return listChar;
		}
		return null;
	}

	/**
	 * 标注每个分组在列表中的出现位置,数组值代表位置
	 */
	private int[] getTitleCharIndex() {
		// Only adjacent rows are compared, so the list must already be grouped by setup_time:
		// values A, A, B, B, B, C give [0, 2, 5], but A, B, A gives three groups [0, 1, 2].
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		if (list.size() > 0) {// 列表得有数据有项数大于0
			String lastFirstStr = list.get(0).getString("setup_time");
			indexList.add(0); // 初始添加第一项，因为总会有数据
			for (int i = 1; i < list.size(); i++) { // 循环从第二项到最后一项
				if (!list.get(i).getString("setup_time").equals(lastFirstStr)) { // 如果与前面不相等
					lastFirstStr = list.get(i).getString("setup_time");// 记下与前不等的值
					indexList.add(i); // 添加进来
				}
			}
			// Copies the boxed indexes into a primitive array for the section lookups.
			int[] result = new int[indexList.size()];
			for (int j = 0; j < indexList.size(); j++) {
				result[j] = indexList.get(j);
			}
			return result;
		}
		return null;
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.deal_list_item, null);
			holder.dealName = (TextView) convertView.findViewById(R.id.item_deal_name);
			holder.dealTime = (TextView) convertView.findViewById(R.id.item_deal_date);
			holder.dealPrice = (TextView) convertView.findViewById(R.id.item_deal_price);
			holder.dealStates = (TextView) convertView.findViewById(R.id.item_deal_state);
			holder.itemIv = (ImageView) convertView.findViewById(R.id.item_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PathMap map = list.get(position);
		holder.dealName.setText(map.getString("cpname"));
		holder.dealTime.setText(map.getString("setup_time"));
		holder.dealPrice.setText(map.getString("value"));
		holder.dealStates.setText(map.getString("status_text"));
		imageLoader.displayImage(map.getString("img_url"), holder.itemIv);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return tagListChar;
	}

	/**
	 * 根据分组位置的数组，返回分组的起始位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped to the first or last group: with tagList [0, 2, 5],
		// section 7 becomes group 2 and returns 5.
		if (section >= tagList.length) {
			section = tagList.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return tagList[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the group just before the first start that exceeds position: with [0, 2, 5],
		// position 3 stops at i = 2 (3 < 5) and yields 1. Positions at or past the last start fall
		// through to the last group.
		for (int i = 0; i < tagList.length; i++) {
			if (position < tagList[i]) {
				return i - 1;
			}
		}
		return tagList.length - 1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = View.inflate(context, R.layout.header, null);
			holder.text = (TextView) convertView
					.findViewById(R.id.text1);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Rows in one group share setup_time, so the row asked about gives the same text as its
		// group's first row.
		String headerChar = list.get(position).getString("setup_time");
		holder.text.setText(headerChar);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return parseHeaderId(position);
	}

	public long parseHeaderId(int position) {
		// Joins the first three dash-separated fields and parses them as an int, so rows with
		// equal setup_time get equal ids: "1-02-3" gives 1023. The value needs at least two dashes
		// and digits in those fields, or the index or the parse throws.
		String headerChar = list.get(position).getString("setup_time");
		String parts [] = headerChar.split("-");
		
		return Integer.parseInt(parts[0]+parts[1]+parts[2]);
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip repeated findViewById
	 * lookups.
	 */
	class ViewHolder {
		private TextView dealName,dealTime,dealPrice,dealStates;
		private ImageView itemIv;
	}

	private void clear(){
		list = new ArrayList<PathMap>();
		tagList = new int[0];
		tagListChar = new String[0];
		this.notifyDataSetChanged();
	}

	/**
	 * Rebuilds both group arrays from the list's current contents, tagList first, then tells the
	 * view to redraw.
	 */
	public void restore(){
		tagList = getTitleCharIndex();
		tagListChar = getTitleChar();
		this.notifyDataSetChanged();
	}
}
