/*
 * Binds a search group's heading text to a full-row text view, so each goodness group starts under
 * its own title.
 */
package com.lorririo.retro;

import android.view.ViewGroup;
import android.widget.TextView;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

/** Shows a search group's heading across the whole row. */
public class ItemBinder_Header_Search extends ItemBinder<Header_Search, ItemViewHolder<Header_Search>> {
	@Override
	public ItemViewHolder<Header_Search> createViewHolder(ViewGroup parent) {
		return new ItemViewHolder<>(inflate(parent, R.layout.item_header_search));
	}

	@Override
	public void bindViewHolder(ItemViewHolder<Header_Search> holder, Header_Search item) {
		((TextView) holder.itemView).setText(item.mText);
	}

	@Override
	public boolean canBindData(Object item) {
		return item instanceof Header_Search;
	}

	@Override
	public int getSpanSize(int maxSpanCount) {
		return maxSpanCount;
	}
}
