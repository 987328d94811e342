package mva3.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (multi-view adapter library): a RecyclerView adapter made of sections; each item is
 * shown by the first registered binder that can bind it, and takes that binder's span size.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class d_2 extends RecyclerView.Adapter<ItemViewHolder> {
	private final List<ItemBinder> fBinders = new ArrayList<>();
	private final List<c_2> fSections = new ArrayList<>();
	private int fSpanCount = 1;

	public d_2() {
	}

	public RecyclerView.ItemDecoration getItemDecoration() {
		return new RecyclerView.ItemDecoration() {
		};
	}

	public void registerItemBinders(ItemBinder<?, ?>... binders) {
		for (ItemBinder b : binders) {
			fBinders.add(b);
		}
	}

	public void addSection(c_2<?> section) {
		section.fAdapter = this;
		fSections.add(section);
		notifyDataSetChanged();
	}

	public void setSpanCount(int spanCount) {
		fSpanCount = spanCount;
	}

	public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
		return new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return fBinders.get(getItemViewType(position)).getSpanSize(fSpanCount);
			}
		};
	}

	int pOffsetOf(c_2 section) {
		int offset = 0;
		for (c_2 s : fSections) {
			if (s == section) {
				break;
			}
			offset += s.size();
		}
		return offset;
	}

	private c_2 pSectionAt(int[] position) {
		for (c_2 s : fSections) {
			if (position[0] < s.size()) {
				return s;
			}
			position[0] -= s.size();
		}
		throw new IndexOutOfBoundsException();
	}

	private Object pItemAt(int position) {
		int[] p = {position};
		return pSectionAt(p).get(p[0]);
	}

	@Override
	public int getItemCount() {
		int n = 0;
		for (c_2 s : fSections) {
			n += s.size();
		}
		return n;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = pItemAt(position);
		for (int ii = 0; ii < fBinders.size(); ++ii) {
			if (fBinders.get(ii).canBindData(item)) {
				return ii;
			}
		}
		throw new IllegalStateException("no binder for " + item);
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return fBinders.get(viewType).createViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		int[] p = {position};
		c_2 section = pSectionAt(p);
		holder.fSection = section;
		holder.fItem = section.get(p[0]);
		fBinders.get(holder.getItemViewType()).bindViewHolder(holder, holder.fItem);
	}
}
