package mva2.adapter.util;

/** STAND-IN (multi-view adapter library): listener for a click on an item of a list section. */
public interface OnItemClickListener<M> {
	void onItemClicked(int position, M item);
}
