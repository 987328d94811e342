/*
 * Binds the user's rating entry to a full-row rating bar, with one change listener given at
 * construction and shared by every view holder this binder creates.
 */
package com.lorririo.retro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

/**
 * The user's rating as an editable rating bar. The listener hears every change; a change made
 * by binding comes with fromUser == false.
 */
public class ItemBinder_GameDetailEntry_Rating
	extends ItemBinder<GameDetailEntry_Rating, ItemBinder_GameDetailEntry_Rating.ViewHolder>
{
	final RatingBar.OnRatingBarChangeListener fListener;

	public ItemBinder_GameDetailEntry_Rating(RatingBar.OnRatingBarChangeListener listener) {
		fListener = listener;
	}

	@Override
	public ViewHolder createViewHolder(ViewGroup parent) {
		ViewHolder holder = new ViewHolder(inflate(parent, R.layout.item_game_detail_rating));
		// The listener is set once per holder, not per bind, so a recycled holder needs no new
		// listener; it receives the RatingBar and the value, but not the entry itself.
		holder.fRatingBar.setOnRatingBarChangeListener(fListener);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder holder, GameDetailEntry_Rating item) {
		// Setting the bound value triggers the listener too, so a listener that stores ratings
		// would write the bound value back unless it checks fromUser.
		holder.fRatingBar.setRating(item.fRating);
	}

	@Override
	public boolean canBindData(Object item) {
		return item instanceof GameDetailEntry_Rating;
	}

	@Override
	public int getSpanSize(int maxSpanCount) {
		return maxSpanCount;
	}

	static class ViewHolder extends ItemViewHolder<GameDetailEntry_Rating> {
		final RatingBar fRatingBar;

		ViewHolder(View itemView) {
			super(itemView);
			fRatingBar = itemView.findViewById(R.id.detail_rating);
		}
	}
}
