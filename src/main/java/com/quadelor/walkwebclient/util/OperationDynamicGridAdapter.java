/*
 * Fills each cell of a reorderable grid of operations from a map-based item, showing its name, url
 * and icon. getView reuses recycled cells through a holder kept in the view's tag, then binds the
 * item at the given position. Each item is a Map with "name" and "url" values and an optional
 * "drawable".
 */
package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadelor.walkwebclient.R;
import com.quadelor.walkwebclient.WalkApplication;

import java.util.List;
import java.util.Map;

public class OperationDynamicGridAdapter extends BaseDynamicGridAdapter {

	/**
	 * Holds 60dp converted to pixels once the constructor has run; the 0.1f initial value never
	 * survives construction.
	 */
	private float mImageBound = 0.1f;

	public OperationDynamicGridAdapter(final Context context, final List<?> items, final int columnCount) {
		super(context, items, columnCount);

		// image bound of 60dp
	    DisplayMetrics dm =   WalkApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();  
		// Example: at a density of 2.0, 60dp gives 120 pixels.
		mImageBound = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, dm); 
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		OperationViewHolder holder = null;
		View view = null;
		// A new cell is inflated and given a holder only when no recycled view is offered, so
		// findViewById runs once per cell.
		if (convertView == null) {
			view = LayoutInflater.from(this.getContext()).inflate(
					R.layout.item_of_operation_grid, null);
			
			holder = new OperationViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (OperationViewHolder) view.getTag();
		}

		try {
			@SuppressWarnings("unchecked")
		 	final Map<String, Object> map = (Map<String, Object>) getItem(position);
			holder.build(map);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return view;
	}
	

	private class OperationViewHolder {
		private TextView mTextName;
		private TextView mTextUrl;
		private ImageView mImageView;
		private TextView mTextBadge;
		
		private OperationViewHolder(final View view){
			mTextName = (TextView) view.findViewById(R.id.text_operation_item_name);
			mTextUrl = (TextView) view.findViewById(R.id.text_operation_item_url);
			mTextBadge = (TextView) view.findViewById(R.id.text_badge);
			mImageView = (ImageView) view.findViewById(R.id.image_operation_item_icon);
			
		}
		
		/**
		 * A missing name or url makes toString throw here, and the exception is caught, so a
		 * recycled cell keeps its previous text.
		 */
		void build(Map<String, Object> map){
			try {
				mTextName.setText(map.get("name").toString());
				mTextUrl.setText(map.get("url").toString());
				
				Drawable d = (Drawable) map.get("drawable");
				// Items without a drawable fall back to the launcher icon, which also clears a
				// recycled cell's old image.
				if(d == null){
					mImageView.setImageResource(R.drawable.ic_launcher);					
				}else{
					mImageView.setImageDrawable(d);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
