/*
 * Interface for any type that can render its data as a String.
 */
package wga3;

public interface Wga3Struct
{
	public String createLogData();
}
