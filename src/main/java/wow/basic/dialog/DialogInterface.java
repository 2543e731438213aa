package wow.basic.dialog;

import wow.basic.InteractionInterface;

public interface DialogInterface extends InteractionInterface {
    /**
     * dialog image constants
     */
    public static final int IMAGE_NONE =           0;
    /**
     * Image ids are 0 or 10 to 16. Because of the gap they cannot index a zero-based array without
     * being mapped first.
     */
    public static final int IMAGE_COMERROR =      10;
    public static final int IMAGE_CONNECT  =      11;
    public static final int IMAGE_ERROR    =      12;
    public static final int IMAGE_INFO     =      13;
    public static final int IMAGE_QUESTION =      14;
    public static final int IMAGE_SETTINGS =      15;
    public static final int IMAGE_WARNING  =      16;

	/**
	 * Button constants
	 */
	public static final int BUTTON_NONE =        0;
	/**
	 * BUTTON_NONE is 0, so real button ids start at 1. Use this set for button_id in
	 * automaticButtonClickAtProgressBarMax and in click callbacks.
	 */
	public static final int BUTTON_1 =           1;
	public static final int BUTTON_2  =          2;
	public static final int BUTTON_3  =          3;
	public static final int BUTTON_4  =          4;
	
    /**
     * show Dialog
     * @param modal if true the dialog will be modal
     * @param cancelable  if true the dialog can cancel
     * @param title  dialog title
     * @param image_type   dialog image
     * @param text  dialog text
     * @param input  user input object
     * @param button1
     * @param button2
     * @param button3
     * @param button4
     * @return InputResult
     */
    public InputResult showDialog(boolean modal, boolean cancelable
            , String title, int image_type, String text, Input input
            , Button button1, Button button2, Button button3, Button button4);

    /**
     * This overload takes neither a title nor a text, only the image, the input and the buttons.
     */
    public InputResult showDialog(boolean modal, boolean cancelable
            , int image_type, Input input
            , Button button1, Button button2, Button button3, Button button4);
    
    /**
     * This overload takes a text but neither a title nor an image type.
     */
    public InputResult showDialog(boolean modal, boolean cancelable
            , String text, Input input
            , Button button1, Button button2, Button button3, Button button4);
    
    /**
     * show Dialog with only one text and only one "ok" button
     * @param string1 text to display
     */
    public void showDialog(String string1);
	
	
	/**
	 * get status of dialog
	 * @return InputResult
	 */
	public InputResult requestDialogStatus();
	
	/**
	 * close open dialog 
	 */
	public void hideDialog();
	
	/**
	 * update Dialog's title
	 * @param title
	 */
	public void updateDialogTitle(String title);
	
	/**
	 * update Dialog's text
	 * @param text
	 */
	public void updateDialogMessage(String text);
	
	/**
	 * update Dialog's button status
	 * @param button1
	 * @param button2
	 * @param button3
	 * @param button4
	 */
	public void updateDialogButtons(Button button1, Button button2, Button button3, Button button4);
	
	/**
	 * update progressbar
	 * @param actual_value
	 */
	public void updateDialogProgressBar(int actual_value);
	
	/**
	 * update progressbar
	 * @param result
	 */
	public void updateDialogProgressBar(Input result);
	
	/**
	 * sets behaviour on progressbar.max of dialog
	 * @param active
	 * @param button_id
	 */
	public void automaticButtonClickAtProgressBarMax(boolean active, int button_id);
}
