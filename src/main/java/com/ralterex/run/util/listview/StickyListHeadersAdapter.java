package com.ralterex.run.util.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a StickyListHeadersListView: besides the rows, it gives each row a header id (rows
 * next to each other with the same id form one section) and the header view of a section.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * The header view of the section the row at position belongs to. convertView is a header view
	 * made earlier by this method, or null.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * The id of the section of the row at position.
	 */
	long getHeaderId(int position);
}
