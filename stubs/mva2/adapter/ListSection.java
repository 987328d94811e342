package mva2.adapter;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import mva2.adapter.util.OnItemClickListener;
import mva2.adapter.util.PayloadProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (multi-view adapter library): a section of an adapter holding a list of items;
 * set() diffs the new list against the old one through the payload provider.
 */
public class ListSection<M> {
	private final PayloadProvider<M> fProvider;
	private List<M> fItems = new ArrayList<>();
	private OnItemClickListener<M> fListener;
	MultiViewAdapter fAdapter;

	public ListSection(PayloadProvider<M> payloadProvider) {
		fProvider = payloadProvider;
	}

	public void set(List<M> items) {
		final List<M> old = fItems;
		final List<M> neu = new ArrayList<>(items);
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override public int getOldListSize() { return old.size(); }
			@Override public int getNewListSize() { return neu.size(); }
			@Override public boolean areItemsTheSame(int o, int n) { return fProvider.areItemsTheSame(old.get(o), neu.get(n)); }
			@Override public boolean areContentsTheSame(int o, int n) { return fProvider.areContentsTheSame(old.get(o), neu.get(n)); }
			@Override public Object getChangePayload(int o, int n) { return fProvider.getChangePayload(old.get(o), neu.get(n)); }
		});
		fItems = neu;
		if (fAdapter != null) {
			final int offset = fAdapter.pOffsetOf(this);
			diff.dispatchUpdatesTo(new ListUpdateCallback() {
				@Override public void onInserted(int p, int c) { fAdapter.notifyItemRangeInserted(offset + p, c); }
				@Override public void onRemoved(int p, int c) { fAdapter.notifyItemRangeRemoved(offset + p, c); }
				@Override public void onMoved(int f, int t) { fAdapter.notifyItemMoved(offset + f, offset + t); }
				@Override public void onChanged(int p, int c, Object payload) { fAdapter.notifyItemRangeChanged(offset + p, c, payload); }
			});
		}
	}

	public int size() {
		return fItems.size();
	}

	public M get(int index) {
		return fItems.get(index);
	}

	public void setOnItemClickListener(OnItemClickListener<M> listener) {
		fListener = listener;
	}

	void pClicked(M item) {
		int index = fItems.indexOf(item);
		if (fListener != null && index >= 0) {
			fListener.onItemClicked(index, item);
		}
	}
}
