package mva2.adapter.util;

/** STAND-IN (multi-view adapter library): tells a list section how to diff its items. */
public interface PayloadProvider<M> {
	boolean areItemsTheSame(M oldItem, M newItem);

	boolean areContentsTheSame(M oldItem, M newItem);

	Object getChangePayload(M oldItem, M newItem);
}
