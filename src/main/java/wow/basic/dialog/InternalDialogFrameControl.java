package wow.basic.dialog;

import java.net.URL;

import javax.swing.JPanel;

/**
 * internal dialog frame controlling
 */
public abstract class InternalDialogFrameControl extends JPanel {
    /**
     * handler notified of dialog button clicks and entered values
     */
	protected InternalDialogFrameControlActionHandler actionHandler = null;
	/**
	 * actionHandler stays null until this is called, so subclasses must check it before forwarding
	 * events. setTitle, setIcon and close do nothing here unless overridden.
	 */
	public void setActionHandler(InternalDialogFrameControlActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}

    /**
     * change the dialog title
     * @param title String
     */
	public void setTitle(String title) {}

    /**
     * set dialog icon
     * @param icon_url URL
     */
    public void setIcon(URL icon_url) {}

    /**
     * close the dialog
     */
    public void close() {}

}
