package wow.hardware.dtb;

/**
 * Callback for errors reported by the communication unit.
 */
public interface LostCommunicationCallbackAdapter
{
	/**
	 * wird durch die Communication-Unit aufgerufen, wenn ein Fehler aufgetreten ist
	 * @param error der aufgetretene Fehler
	 */
	public void setError(DTBException error);
}
