/*
 * Base class for the grid adapters. It holds a private list copied from the one given and answers
 * the BaseAdapter queries from it. When DynamicGridView asks, it moves an item within that list
 * and notifies the view so the grid redraws. Subclasses must still supply the item views.
 */
package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a DynamicGridView: keeps its own copy of the items, so moving one changes only the
 * order shown by this adapter (and what Config.saveCustomOrder reads from getItems()).
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

	private Context mContext;
	private List<Object> mItems = new ArrayList<Object>();
	private int mColumnCount;

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		mContext = context;
		// Copying means later changes to the caller's list do not reach the grid, and a drag never
		// reorders the caller's list.
		mItems.addAll(items);
		mColumnCount = columnCount;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The items in the order shown.
	 */
	public List<Object> getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	/**
	 * Takes the item out of originalPosition and puts it in at newPosition; the items between
	 * shift by one. For example moving 0 to 2 turns A, B, C into B, C, A.
	 */
	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		if (originalPosition == newPosition)
			return;
		Object item = mItems.remove(originalPosition);
		// The removal shifts the later items down first, so newPosition counts in the shortened
		// list; moving 2 to 0 turns A, B, C into C, A, B.
		mItems.add(newPosition, item);
		notifyDataSetChanged();
	}

	@Override
	public boolean canReorder(int position) {
		return true;
	}

	@Override
	public int getColumnCount() {
		return mColumnCount;
	}
}
