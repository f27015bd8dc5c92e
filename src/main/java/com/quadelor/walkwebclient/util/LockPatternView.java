/*
 * Draws a 3x3 grid of circles sized to the view and turns a touch gesture into an ordered list of
 * cells. onTouchEvent drives the state: ACTION_DOWN clears the old pattern and starts a new one,
 * ACTION_MOVE adds the cell near the finger through addCellAt, and ACTION_UP ends the gesture and
 * hands the list to the listener. Every event redraws. mPattern keeps the order and mChosen marks
 * the same cells by row and column, so no cell is added twice.
 */
package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 gesture pattern view: a touch starts a pattern, moving over a cell adds it once, lifting the
 * finger reports the chosen cells in order. The cells and the lines between chosen cells are drawn
 * here with a Paint.
 */
public class LockPatternView extends View {

	private static final int COLOR_NORMAL = Color.GRAY;
	private static final int COLOR_CHOSEN = Color.rgb(0x33, 0xB5, 0xE5);

	/** One cell of the grid, row and column from 0 to 2. */
	public static class Cell {
		private final int mRow;
		private final int mColumn;

		private Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}
	}

	/** Told of the pattern as the user draws it. */
	public interface OnPatternListener {
		void onPatternStart();
		void onPatternCleared();
		void onPatternCellAdded(List<Cell> pattern);
		void onPatternDetected(List<Cell> pattern);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Cell> mPattern = new ArrayList<Cell>();
	/**
	 * Mirrors mPattern by [row][column]; resetPattern clears both together.
	 */
	private final boolean[][] mChosen = new boolean[3][3];
	private OnPatternListener mListener;
	/**
	 * True between down and up; while it is true, onDraw also draws a line from the last cell to
	 * the finger.
	 */
	private boolean mInProgress = false;
	private float mFingerX;
	private float mFingerY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/** Empties the pattern and tells the listener. */
	public void clearPattern() {
		resetPattern();
		if (mListener != null) {
			mListener.onPatternCleared();
		}
	}

	private void resetPattern() {
		mPattern.clear();
		for (boolean[] row : mChosen) {
			Arrays.fill(row, false);
		}
		invalidate();
	}

	private float centerX(int column) {
		// Each cell is a third of the view; in a view 300 pixels wide, column 1 centers at 100 *
		// 1.5 = 150.
		return getWidth() / 3f * (column + 0.5f);
	}

	private float centerY(int row) {
		return getHeight() / 3f * (row + 0.5f);
	}

	private float radius() {
		// A ninth of the shorter side, so a 300x300 view draws circles of radius about 33.3.
		return Math.min(getWidth(), getHeight()) / 9f;
	}

	/** Adds the cell under (x, y), if any and not chosen yet. */
	private void addCellAt(float x, float y) {
		// A touch counts for a cell within 1.5 radii of its center. In a 300-pixel view that is 50
		// pixels, with centers 100 apart, so the areas of two cells never overlap.
		float reach = radius() * 1.5f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				if (!mChosen[row][column] && dx * dx + dy * dy <= reach * reach) {
					mChosen[row][column] = true;
					mPattern.add(new Cell(row, column));
					if (mListener != null) {
						mListener.onPatternCellAdded(mPattern);
					}
					// At most one cell is added per event, the first match in row order; a fast
					// move that jumps past a cell between two events leaves that cell out.
					return;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mFingerX = event.getX();
		mFingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resetPattern();
			mInProgress = true;
			if (mListener != null) {
				mListener.onPatternStart();
			}
			addCellAt(mFingerX, mFingerY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress) {
				addCellAt(mFingerX, mFingerY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mInProgress) {
				mInProgress = false;
				// A gesture that touched no cell reports nothing; the listener gets the live list
				// itself, which the next ACTION_DOWN clears.
				if (!mPattern.isEmpty() && mListener != null) {
					mListener.onPatternDetected(mPattern);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel stops the gesture but keeps the cells chosen so far, and tells the listener
			// nothing.
			mInProgress = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		// The stroke width follows the radius, so the whole drawing scales with the view.
		mPaint.setStrokeWidth(r / 6);
		mPaint.setStyle(Paint.Style.STROKE);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				mPaint.setColor(mChosen[row][column] ? COLOR_CHOSEN : COLOR_NORMAL);
				canvas.drawCircle(centerX(column), centerY(row), r, mPaint);
			}
		}

		// lines between the chosen cells, and from the last one to the finger while drawing
		mPaint.setColor(COLOR_CHOSEN);
		for (int i = 0; i < mPattern.size(); i++) {
			Cell c = mPattern.get(i);
			canvas.drawCircle(centerX(c.getColumn()), centerY(c.getRow()), r / 3, mPaint);
			float endX = mFingerX, endY = mFingerY;
			if (i + 1 < mPattern.size()) {
				endX = centerX(mPattern.get(i + 1).getColumn());
				endY = centerY(mPattern.get(i + 1).getRow());
			} else if (!mInProgress) {
				break;
			}
			canvas.drawLine(centerX(c.getColumn()), centerY(c.getRow()), endX, endY, mPaint);
		}
	}
}
