package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/** SKELETON: to be written (issue 4). */
public class LockPatternView extends View {
	public static class Cell {
		public int getRow() { return 0; }
		public int getColumn() { return 0; }
	}
	public interface OnPatternListener {
		void onPatternStart();
		void onPatternCleared();
		void onPatternCellAdded(List<Cell> pattern);
		void onPatternDetected(List<Cell> pattern);
	}
	public LockPatternView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setOnPatternListener(OnPatternListener listener) { }
	public void clearPattern() { }
}
