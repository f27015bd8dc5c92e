/*
 * Contract for grid adapters whose items can be reordered by dragging.
 */
package com.quadelor.walkwebclient.util;

public interface DynamicGridAdapterInterface {

	void reorderItems(int originalPosition, int newPosition);

	boolean canReorder(int position);

	int getColumnCount();

}
