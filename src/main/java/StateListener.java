/**
 * Called when flag bits are set or cleared, with the affected bits.
 */
public interface StateListener {
	public void onFlagSet(int flags, boolean isSynchronizing);

	public void onFlagCleared(int flags, boolean isSynchronizing);
}
