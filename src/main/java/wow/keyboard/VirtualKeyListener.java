package wow.keyboard;

/**
 * Empfaengt die Zeichen der auf der virtuellen Tastatur gedrueckten Tasten.
 */
public interface VirtualKeyListener {
	public void KeyPressed(char c);
}
