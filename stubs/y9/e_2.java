package y9;

/** STAND-IN (multi-view adapter library): tells a list section how to diff its items. */
public interface e_2<M> {
	boolean areItemsTheSame(M oldItem, M newItem);

	boolean areContentsTheSame(M oldItem, M newItem);

	Object getChangePayload(M oldItem, M newItem);
}
