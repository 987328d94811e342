package y9;

/** STAND-IN (multi-view adapter library): listener for a click on an item of a list section. */
public interface c_2<M> {
	void onItemClicked(int position, M item);
}
