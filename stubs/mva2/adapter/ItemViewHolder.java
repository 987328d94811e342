package mva2.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** STAND-IN (multi-view adapter library): a row; a click on it goes to its section's listener. */
public class ItemViewHolder<M> extends RecyclerView.ViewHolder {
	M fItem;
	ListSection<M> fSection;

	public ItemViewHolder(View itemView) {
		super(itemView);
		itemView.setOnClickListener(v -> {
			if (fSection != null) {
				fSection.pClicked(fItem);
			}
		});
	}

	public M getItem() {
		return fItem;
	}
}
