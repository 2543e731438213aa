package wow.basic.dialog;

/**
 * The owner of an InternalDialogFrameControl implements this to receive its events.
 */
public interface InternalDialogFrameControlActionHandler {
	/**
	 * dialog button was clicked
	 * @param button_id
	 */
	public void onDialogButtonClicked(int button_id);
	
	/**
	 * dialog input entered
	 * @param result
	 */
	public void onDialogValueEntered(InputResult result);
}
