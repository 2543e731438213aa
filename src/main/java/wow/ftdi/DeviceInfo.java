package wow.ftdi;

/**
 * Beschreibt ein angeschlossenes FTDI-Geraet.
 */
public class DeviceInfo {
	/**
	 * Produktbeschreibung, ueber die das Geraet geoeffnet wird.
	 */
	public String description;

	public DeviceInfo(String description) {
		this.description = description;
	}
}
