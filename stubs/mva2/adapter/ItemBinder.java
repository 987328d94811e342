package mva2.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** STAND-IN (multi-view adapter library): makes and binds the rows of one kind of item. */
public abstract class ItemBinder<M, VH extends ItemViewHolder<M>> {
	public abstract VH createViewHolder(ViewGroup parent);

	public abstract void bindViewHolder(VH holder, M item);

	public abstract boolean canBindData(Object item);

	/** Columns one row takes in a grid of maxSpanCount columns. */
	public int getSpanSize(int maxSpanCount) {
		return 1;
	}

	protected View inflate(ViewGroup parent, int layoutId) {
		return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
	}
}
