package com.galvarex.facebookreader.util;

import android.widget.BaseAdapter;

import com.galvarex.facebookreader.model.HasStableId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter whose row ids are the items' stable ids. Subclasses give getView.
 */
public abstract class HasStableIdListAdapter<T extends HasStableId> extends BaseAdapter {

	protected List<T> objectList = new ArrayList<T>();

	public void setList(List<T> list) {
		objectList = list;
	}

	@Override
	public int getCount() {
		return objectList.size();
	}

	@Override
	public Object getItem(int position) {
		return objectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return objectList.get(position).getStableId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void appendInFront(List<T> list) {
		objectList.addAll(0, list);
		notifyDataSetChanged();
	}

	/**
	 * With reverse, the list is appended last item first.
	 */
	public void appendInEnd(List<T> list, boolean reverse) {
		if (reverse) {
			Collections.reverse(list);
		}
		objectList.addAll(list);
		notifyDataSetChanged();
	}

	public void clearList() {
		objectList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Drops the views built so far, so every row is built anew.
	 */
	public void invalidateViews() {
		notifyDataSetInvalidated();
	}
}
