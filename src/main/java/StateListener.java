/**
 * Called when an AboutForm is confirmed (OK) or dismissed (Back), with the form's kind and whether
 * "Don't display this message again" was ticked.
 */
public interface StateListener {
	public void onFlagSet(int kind, boolean dontShowAgain);

	public void onFlagCleared(int kind, boolean dontShowAgain);
}
