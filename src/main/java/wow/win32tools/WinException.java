package wow.win32tools;

/**
 * Signalisiert einen Fehler eines Windows-Aufrufs, auch wenn das System keinen solchen kennt.
 */
public class WinException extends Exception
{
	public WinException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
