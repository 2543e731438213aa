/*
 * Holds a dialog button's label and an enabled or disabled status; the one-argument constructor
 * makes the button enabled.
 */
package wow.basic.dialog;

import java.io.Serializable;

public class Button implements Serializable {
    public String text;
    public int status;

	public static final int STATUS_ENABLED =     0;
	public static final int STATUS_DISABLED =    1;
	
	public Button(String text) {
		this.text = text;
		this.status = STATUS_ENABLED;
	}
	public Button(String text, int status) {
		this.text = text;
		this.status = status;
	}
}
