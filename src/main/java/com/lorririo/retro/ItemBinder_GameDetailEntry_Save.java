/*
 * Binds a save entry of the detail screen to a full-width row that shows only the save's formatted
 * time; the entry's game id and file name are not shown by this binder.
 */
package com.lorririo.retro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

public class ItemBinder_GameDetailEntry_Save
	extends ItemBinder<GameDetailEntry_Save, ItemBinder_GameDetailEntry_Save.ViewHolder>
{
	@Override
	public ViewHolder createViewHolder(ViewGroup parent) {
		return new ViewHolder(inflate(parent, R.layout.item_game_detail_save));
	}

	@Override
	public void bindViewHolder(ViewHolder holder, GameDetailEntry_Save item) {
		holder.fTime.setText(item.fTimeString);
	}

	@Override
	public boolean canBindData(Object item) {
		return item instanceof GameDetailEntry_Save;
	}

	@Override
	public int getSpanSize(int maxSpanCount) {
		// Full row, so saves stack one per line, in the newest-first order in which
		// Utils_GameStuff adds them.
		return maxSpanCount;
	}

	static class ViewHolder extends ItemViewHolder<GameDetailEntry_Save> {
		final TextView fTime;

		ViewHolder(View itemView) {
			super(itemView);
			fTime = itemView.findViewById(R.id.detail_save_time);
		}
	}
}
