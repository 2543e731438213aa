package wow.ftdi;

/**
 * Signalisiert einen Fehler eines FTDI-Geraets.
 */
public class FtdiException extends Exception {
	public FtdiException(String message) {
		super(message);
	}
}
