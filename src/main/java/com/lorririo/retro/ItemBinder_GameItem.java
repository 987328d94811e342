/*
 * Binds a GameItem to a grid cell or a list row, filling in the icon, title, maker and last-played
 * text from the item with the help of Utils_GameStuff.
 */
package com.lorririo.retro;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorririo.common.CommonUtils;

import mva2.adapter.ItemBinder;
import mva2.adapter.ItemViewHolder;

/** A game as a grid cell (mIsGrid) or a list row: platform icon, title, publisher, last play. */
public class ItemBinder_GameItem extends ItemBinder<GameItem, ItemViewHolder<GameItem>> {
	/**
	 * Read only when a view holder is created, so changing it affects views inflated afterwards;
	 * views already made keep their layout.
	 */
	public boolean mIsGrid = true;
	private final Fragment mFragment;

	public ItemBinder_GameItem(Fragment fragment) {
		// The fragment supplies the context for icon drawables, so it must be attached when rows
		// are bound, because requireContext throws otherwise.
		mFragment = fragment;
	}

	@Override
	public ItemViewHolder<GameItem> createViewHolder(ViewGroup parent) {
		return new ItemViewHolder<>(inflate(parent, mIsGrid ? R.layout.item_game_grid : R.layout.item_game_list));
	}

	@Override
	public void bindViewHolder(ItemViewHolder<GameItem> holder, GameItem item) {
		((ImageView) holder.itemView.findViewById(R.id.game_icon)).setImageDrawable(
			Utils_GameStuff.sGetIconDrawableFromPlatform(mFragment.requireContext(), item.mPlatform));
		((TextView) holder.itemView.findViewById(R.id.game_title)).setText(item.mTitle);
		// A game whose publisher is null or empty shows its developer instead.
		String pub = CommonUtils.sIsNullOrEmpty(item.mPublisher) ? item.mDeveloper : item.mPublisher;
		((TextView) holder.itemView.findViewById(R.id.game_publisher)).setText(pub);
		// A game never played gives null, which is set as empty text so that a recycled row does
		// not keep the previous game's play time.
		String played = Utils_GameStuff.sGetLastPlayedString(item);
		((TextView) holder.itemView.findViewById(R.id.game_played)).setText(played == null ? "" : played);
	}

	@Override
	public boolean canBindData(Object item) {
		return item instanceof GameItem;
	}
}
