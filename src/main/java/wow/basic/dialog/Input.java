/*
 * Carries the settings for one dialog input field. It holds a type (edit, combo box, progress bar
 * or code) and either a list of values with a default index, or a numeric range with current
 * value, interval and step.
 */
package wow.basic.dialog;

import java.io.Serializable;

public class Input implements Serializable {
    public int type;
	public int min = 0;
	public int max = 0;
	public int value = 0;
	public int defaultIndex = 0;
	public int interval = 0;
	public int step = 0;	
	public String[] values;
    
	public int onMax = 0;

	public static final int TYPE_EDIT =          1;
	public static final int TYPE_COMBOBOX =      2;
	public static final int TYPE_PROGRESSBAR =   3;
	public static final int TYPE_CODE =          4;
	
	/**
	 * In the list form the numeric range fields are set to 0, and value keeps its field default of
	 * 0.
	 */
	public Input(int type, String[] values, int defaultIndex) {
		this.type = type;
		this.values = values;
		this.defaultIndex = defaultIndex;
		this.min = 0;
		this.max = 0;
		this.interval = 0;
		this.step = 0;	
		this.onMax = 0;
	}

	public Input(int type, int min, int max, int value, int interval, int step) {
		this.type = type;
		this.min = min;
		this.max = max;
		this.value = value;
		this.interval = interval;
		this.step = step;	
		this.onMax = 0;
	}
	
	/**
	 * Same as the six-argument form, but also stores which button onMax refers to instead of 0.
	 */
	public Input(int type, int min, int max, int value, int interval, int step, int buttonOnMax) {
		this.type = type;
		this.min = min;
		this.max = max;
		this.value = value;
		this.interval = interval;
		this.step = step;	
		this.onMax = buttonOnMax;
	}
}
