/*
 * Tracks one dragged position. The long-click listener sets it, and onTouchEvent moves the item
 * one step per ACTION_MOVE onto the cell under the finger. ACTION_UP or ACTION_CANCEL clears it
 * and saves the order. While nothing is dragged, every touch goes to GridView unchanged.
 */
package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.quadelor.walkwebclient.data.Config;

/**
 * Grid whose items can be moved: a long press picks an item up, dragging it over another item
 * moves it to that place through the adapter's reorderItems, and the drop saves the order with
 * Config.saveCustomOrder. The adapter must implement DynamicGridAdapterInterface. Taps still go
 * to the OnItemClickListener.
 */
public class DynamicGridView extends GridView {

	// position of the item picked up, INVALID_POSITION while nothing is dragged
	private int mDragPosition = INVALID_POSITION;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DynamicGridAdapterInterface adapter = getDynamicAdapter();
				// Returning false leaves the long press unconsumed; only an adapter that
				// implements the interface can be reordered.
				if (adapter == null || !adapter.canReorder(position))
					return false;
				mDragPosition = position;
				return true;
			}
		});
	}

	private DynamicGridAdapterInterface getDynamicAdapter() {
		ListAdapter adapter = getAdapter();
		return (adapter instanceof DynamicGridAdapterInterface) ? (DynamicGridAdapterInterface) adapter : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragPosition == INVALID_POSITION)
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The picked item follows the finger from place to place.
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			DynamicGridAdapterInterface adapter = getDynamicAdapter();
			if (position != INVALID_POSITION && position != mDragPosition
					&& adapter != null && adapter.canReorder(position)) {
				adapter.reorderItems(mDragPosition, position);
				mDragPosition = position;
			}
			// Moves are consumed here, so the grid does not scroll during a drag.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The drop keeps the order as shown.
			mDragPosition = INVALID_POSITION;
			// Saved after every drop, even one that moved nothing, by handing over the whole
			// adapter.
			Config.saveCustomOrder(getContext(), getAdapter());
			break;
		}
		return super.onTouchEvent(event);
	}
}
