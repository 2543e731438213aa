/*
 * Callback receiving a flags value plus button and menu arrays.
 */
package wga3;

public interface Wga3HardwareCallbackInterface {
	void updateState(int flags,int[] buttons,int[] menu);
}
