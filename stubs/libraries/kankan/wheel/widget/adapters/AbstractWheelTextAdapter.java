// Stand-in for the kankan wheel widget's text adapter (the library is not served by a Maven
// registry): a count of items and each item's text. The item layout and text view ids are kept
// but not used; the stand-in WheelView draws the text itself.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	public static final int NO_RESOURCE = 0;

	protected Context mContext;
	protected int mItemResource;
	protected int mItemTextResource;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource) {
		this(context, itemResource, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mContext = context;
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	public void setItemResource(int itemResource) {
		mItemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The text of item index, or null when index is outside 0..getItemsCount()-1. */
	public CharSequence getItemTextAt(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return getItemText(index);
	}
}
