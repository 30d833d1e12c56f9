/*
 * Feeds an expandable list from a list of group maps, where each group carries "show_type",
 * "title" and a nested "listdate" list of child maps. Every count and item lookup goes back to the
 * stored group list, so groups and children are always resolved live by position. Group and child
 * rows each hold two alternative layouts. "show_type" equal to "list" shows the first layout and
 * any other value shows the second, and children follow their group's type. Inflated views are
 * reused through holders kept in the view tag, and network images go through the ImageLoader
 * passed in by the caller.
 */
package com.ralterex.run.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ralterex.run.R;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.WealthImageView;

import java.util.ArrayList;
import java.util.List;

public class WealthExpandableAdapter extends BaseExpandableListAdapter {
	
	/**
	 * The constructor replaces this empty list with the caller's own list object, so any later
	 * changes the caller makes are seen here once the list view is refreshed.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private LayoutInflater inflater;
	/**
	 * Supplied by the caller and shared by both network image views in child rows, so their
	 * requests and caching go through one loader.
	 */
	private ImageLoader imageLoader;
	
	/**
	 * Caches the views of both header variants so a reused header can be switched between them
	 * without looking views up again.
	 */
	private class ParentHolder {
		private LinearLayout lin_parent_1;
		private TextView tv_wealth_list_parent_title_1;
		
		private LinearLayout lin_parent_2;
		private TextView tv_wealth_list_parent_title_2;
		
	}
	
	/**
	 * The first group of fields belongs to the "list" child layout (rlin_child_1 and its texts and
	 * hot badge), the rest to the other layout (lin_child_2 with photo, description and type
	 * label).
	 */
	private class ChildHolder {
		private RelativeLayout rlin_child_1;
		private TextView tv_wealth_list_child_rule;
		private TextView tv_wealth_list_child_toast_1;
		private TextView tv_wealth_list_child_toast_2;
		private TextView tv_wealth_list_child_toast_3;
		private NetworkImageView img_wealth_list_child_hot;
		
		private LinearLayout lin_child_2;
		private WealthImageView img_wealth_list_child_photo;
		private TextView tv_wealth_list_child_describe_2;
		private TextView tv_wealth_list_child_type_2;
		
	}
	
	public WealthExpandableAdapter(Context context, List<PathMap> list, ImageLoader imageLoader) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
	}
	
	@Override
	public int getGroupCount() {
		return list.size();
	}

	/**
	 * The child count is the size of the group's "listdate" list; a group holding three entries
	 * shows three children, and an empty list shows none.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getList("listdate", PathMap.class).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids are only unique within their group, which is acceptable because hasStableIds
	 * reports false and the list does not rely on ids across data changes.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ParentHolder parentHolder;
		if (convertView == null) {
			parentHolder = new ParentHolder();
			
			// Inflating with a null parent means the root's layout parameters from the item layout
			// are not applied.
			convertView = inflater.inflate(R.layout.item_wealth_list_parent, null);
			parentHolder.lin_parent_1 = (LinearLayout)convertView.findViewById(R.id.lin_parent_1);
			parentHolder.tv_wealth_list_parent_title_1 = (TextView)convertView.findViewById(R.id.tv_wealth_list_parent_title_1);
			parentHolder.lin_parent_2 = (LinearLayout)convertView.findViewById(R.id.lin_parent_2);
			parentHolder.tv_wealth_list_parent_title_2 = (TextView)convertView.findViewById(R.id.tv_wealth_list_parent_title_2);
			
			// Storing the holder in the tag lets later calls with this view skip every
			// findViewById lookup.
			convertView.setTag(parentHolder);
		}else{
			parentHolder = (ParentHolder) convertView.getTag();
		}
		
		// Both visibilities are set in each branch because a reused header may come from a group
		// of the other type and would otherwise keep its old layout.
		if (list.get(groupPosition).getString("show_type").equals("list")) {
			parentHolder.lin_parent_1.setVisibility(View.VISIBLE);
			parentHolder.lin_parent_2.setVisibility(View.GONE);
			parentHolder.tv_wealth_list_parent_title_1.setText(list.get(groupPosition).getString("title"));
		}else{
			parentHolder.lin_parent_1.setVisibility(View.GONE);
			parentHolder.lin_parent_2.setVisibility(View.VISIBLE);
			parentHolder.tv_wealth_list_parent_title_2.setText(list.get(groupPosition).getString("title"));
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder childHolder;
		if (convertView == null) {
			childHolder = new ChildHolder();
			
			convertView = inflater.inflate(R.layout.item_wealth_list_child, null);
			childHolder.rlin_child_1 = (RelativeLayout)convertView.findViewById(R.id.rlin_child_1);
			childHolder.tv_wealth_list_child_rule = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_rule);
			childHolder.tv_wealth_list_child_toast_1 = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_toast_1);
			childHolder.tv_wealth_list_child_toast_2 = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_toast_2);
			childHolder.tv_wealth_list_child_toast_3 = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_toast_3);
			childHolder.img_wealth_list_child_hot = (NetworkImageView)convertView.findViewById(R.id.img_wealth_list_child_hot);
			childHolder.lin_child_2 = (LinearLayout)convertView.findViewById(R.id.lin_child_2);
			childHolder.img_wealth_list_child_photo = (WealthImageView)convertView.findViewById(R.id.img_wealth_list_child_photo);
			childHolder.tv_wealth_list_child_describe_2 = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_describe_2);
			childHolder.tv_wealth_list_child_type_2 = (TextView)convertView.findViewById(R.id.tv_wealth_list_child_type_2);
			
			convertView.setTag(childHolder);
		}else{
			childHolder = (ChildHolder) convertView.getTag();
		}
		
		// The group's "show_type" decides the child layout, so every child of a group uses the
		// same variant as its header.
		if (list.get(groupPosition).getString("show_type").equals("list")) {
			childHolder.rlin_child_1.setVisibility(View.VISIBLE);
			childHolder.lin_child_2.setVisibility(View.GONE);
			// Each text lookup walks group, "listdate" list and child again by position, so the
			// row always reflects the current contents of the list.
			childHolder.tv_wealth_list_child_rule.setText(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("highest_income_rate"));
			childHolder.tv_wealth_list_child_toast_1.setText(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("list_tisi3"));
			childHolder.tv_wealth_list_child_toast_2.setText(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("list_tisi4"));
			childHolder.tv_wealth_list_child_toast_3.setText(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("list_tisi2"));
			// The hot badge shows only when "is_hot" is "Y"; a recycled row drops its old badge.
			if (list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("is_hot").equals("Y")) {
				childHolder.img_wealth_list_child_hot.setImageUrl(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("hot_image_url"), imageLoader);
			} else {
				childHolder.img_wealth_list_child_hot.setImageUrl(null, imageLoader);
			}
		}else{
			childHolder.rlin_child_1.setVisibility(View.GONE);
			childHolder.lin_child_2.setVisibility(View.VISIBLE);
			childHolder.tv_wealth_list_child_describe_2.setText(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("list_tisi4"));
			String product = list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("product_class");
			// Only these four "product_class" codes set a type label; any other code clears it.
			childHolder.tv_wealth_list_child_type_2.setText("");
			if (product.equals("wanneng")) {
				childHolder.tv_wealth_list_child_type_2.setText("万能险");
			}else if (product.equals("yiwai")) {
				childHolder.tv_wealth_list_child_type_2.setText("意外险");
			}else if (product.equals("car")) {
				childHolder.tv_wealth_list_child_type_2.setText("车险");
			}else if (product.equals("disease")) {
				childHolder.tv_wealth_list_child_type_2.setText("重疾险");
			}
			// Setting a new URL on the reused photo view replaces whatever image the view held for
			// its previous row.
			childHolder.img_wealth_list_child_photo.setImageUrl(list.get(groupPosition).getList("listdate", PathMap.class).get(childPosition).getString("product_logo_image"), imageLoader);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
