/*
 * Binds the detail screen's line break entry: it inflates a layout with nothing to fill and takes
 * a whole grid row.
 */
package com.lorririo.retro;

import android.view.ViewGroup;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

public class ItemBinder_GameDetailEntry_LineBreak
	extends ItemBinder<GameDetailEntry_LineBreak, ItemViewHolder<GameDetailEntry_LineBreak>>
{
	@Override
	public ItemViewHolder<GameDetailEntry_LineBreak> createViewHolder(ViewGroup parent) {
		return new ItemViewHolder<>(inflate(parent, R.layout.item_game_detail_line_break));
	}

	@Override
	public void bindViewHolder(ItemViewHolder<GameDetailEntry_LineBreak> holder, GameDetailEntry_LineBreak item) {
	}

	@Override
	public boolean canBindData(Object item) {
		return item instanceof GameDetailEntry_LineBreak;
	}

	/**
	 * Taking every span is what makes the break, since no other entry fits beside it and the next
	 * entry starts a new row.
	 */
	@Override
	public int getSpanSize(int maxSpanCount) {
		return maxSpanCount;
	}
}
