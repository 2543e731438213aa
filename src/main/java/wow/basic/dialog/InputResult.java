/*
 * Carries a dialog's answer: an input code, the selected index and either a dependency index or a
 * dependency value. It also holds a dialog name that defaults to the empty string.
 */
package wow.basic.dialog;

import java.io.Serializable;

public class InputResult implements Serializable {
    public int input;
	public int selectedIndex;
	public int dependencyIndex;
	public String dependencyValue;
    public String dialogName = "";
	
	public InputResult(int input, int selected, int dependencyIndex) {
		this.input = input;
		this.selectedIndex = selected;
		this.dependencyIndex = dependencyIndex;
        this.dialogName = "";
	}
	
	/**
	 * dependencyIndex stays 0 here, while the int-taking constructors leave dependencyValue null.
	 */
	public InputResult(int input, int selected, String dependencyValue) {
		this.input = input;
		this.selectedIndex = selected;
		this.dependencyValue = dependencyValue;
        this.dialogName = "";
	}
	
    public InputResult(int input, int selected, int dependencyIndex, String dialogName) {
        this.input = input;
        this.selectedIndex = selected;
        this.dependencyIndex = dependencyIndex;
        this.dialogName = dialogName;
    }
    
    public InputResult(int input, int selected, String dependencyValue, String dialogName) {
        this.input = input;
        this.selectedIndex = selected;
        this.dependencyValue = dependencyValue;
        this.dialogName = dialogName;
    }
    
    /**
     * Copies through the three-argument constructor, so dialogName comes back as the empty string,
     * and dependencyValue refers to the same String.
     */
    @Override
    public Object clone() {
        InputResult r = new InputResult(this.input, this.selectedIndex, this.dependencyIndex);
        r.dependencyValue = this.dependencyValue;
        return r;
    }
}
