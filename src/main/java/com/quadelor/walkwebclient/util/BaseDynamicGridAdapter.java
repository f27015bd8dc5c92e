package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written (issue 5). */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
	private Context mContext;
	private List<Object> mItems = new ArrayList<Object>();
	private int mColumnCount;
	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		mContext = context; mItems.addAll(items); mColumnCount = columnCount;
	}
	public Context getContext() { return mContext; }
	public List<Object> getItems() { return mItems; }
	public int getCount() { return mItems.size(); }
	public Object getItem(int position) { return mItems.get(position); }
	public long getItemId(int position) { return position; }
	public void reorderItems(int originalPosition, int newPosition) { }
	public boolean canReorder(int position) { return true; }
	public int getColumnCount() { return mColumnCount; }
}
