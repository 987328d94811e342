/*
 * Binds name/value detail entries to a two-text row. One binder instance is made per width, and
 * each claims only the entries of its own width, which sets how many grid columns the row takes.
 */
package com.lorririo.retro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

/**
 * Binds the name/value entries of one width (columns, capped at the grid's span count).
 */
public class ItemBinder_GameDetailEntry_NameValue_X
	extends ItemBinder<GameDetailEntry_NameValue, ItemBinder_GameDetailEntry_NameValue_X.ViewHolder>
{
	/**
	 * The entry width this binder handles, compared with each item's own fWidth.
	 */
	final int fWidth;

	public ItemBinder_GameDetailEntry_NameValue_X(int width) {
		fWidth = width;
	}

	@Override
	public ViewHolder createViewHolder(ViewGroup parent) {
		return new ViewHolder(inflate(parent, R.layout.item_game_detail_name_value));
	}

	@Override
	public void bindViewHolder(ViewHolder holder, GameDetailEntry_NameValue item) {
		holder.fName.setText(item.fName);
		holder.fValue.setText(item.fValue);
	}

	@Override
	public boolean canBindData(Object item) {
		// Items of other widths are left for the binder built with that width; an entry whose
		// width no binder was built with is not claimed here.
		return item instanceof GameDetailEntry_NameValue  &&  ((GameDetailEntry_NameValue)item).fWidth == fWidth;
	}

	@Override
	public int getSpanSize(int maxSpanCount) {
		// Example: a width 4 entry on a 3-column grid takes 3 spans, a whole row, while a width 1
		// entry takes 1.
		return Math.min(fWidth, maxSpanCount);
	}

	static class ViewHolder extends ItemViewHolder<GameDetailEntry_NameValue> {
		final TextView fName;
		final TextView fValue;

		ViewHolder(View itemView) {
			super(itemView);
			fName = itemView.findViewById(R.id.detail_name);
			fValue = itemView.findViewById(R.id.detail_value);
		}
	}
}
