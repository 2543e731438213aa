/*
 * Callback that receives a command, its input, an integer error code and a details text.
 */
package wga3;

public interface Wga3LogProvider
{
	public void wga3_logging(String cmd, String in, int error, String details);
}
