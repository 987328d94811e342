package mva2.adapter;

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
public class MultiViewAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final List<ItemBinder> fBinders = new ArrayList<>();
	private final List<ListSection> fSections = new ArrayList<>();
	private int fSpanCount = 1;

	public MultiViewAdapter() {
	}

	// Returns a decoration that draws nothing, whereas the library's applies the decorators added
	// to the adapter and its sections.
	public RecyclerView.ItemDecoration getItemDecoration() {
		return new RecyclerView.ItemDecoration() {
		};
	}

	public void registerItemBinders(ItemBinder<?, ?>... binders) {
		for (ItemBinder b : binders) {
			fBinders.add(b);
		}
	}

	public void addSection(ListSection<?> section) {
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

	int pOffsetOf(ListSection section) {
		int offset = 0;
		for (ListSection s : fSections) {
			if (s == section) {
				break;
			}
			offset += s.size();
		}
		return offset;
	}

	private ListSection pSectionAt(int[] position) {
		for (ListSection s : fSections) {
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
		for (ListSection s : fSections) {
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
		ListSection section = pSectionAt(p);
		holder.fSection = section;
		holder.fItem = section.get(p[0]);
		fBinders.get(holder.getItemViewType()).bindViewHolder(holder, holder.fItem);
	}
}
