package wow.keyboard;

import javax.swing.JFrame;

/**
 * Example: shows the virtual keyboard in a frame and prints each character its listener receives.
 * Argument: locale (default de_DE).
 */
public class VirtualKeyboardExample {
	public static void main(String[] args) {
		VirtualKeyboard keyboard = new VirtualKeyboard(false, args.length > 0 ? args[0] : "de_DE");
		keyboard.addKeyListener(new VirtualKeyListener() {
			public void KeyPressed(char c) {
				System.out.println("key: '" + c + "' (" + (int) c + ")");
			}
		});
		JFrame frame = new JFrame("VirtualKeyboard");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(keyboard);
		frame.pack();
		frame.setVisible(true);
	}
}
