package drareno;

public enum CommunicationType
{
	None,
	USB,
	Bluetooth;
	
	/**
	 * valueOf is case-sensitive, so "usb" falls back to defaultValue. A null type also throws
	 * inside the try and returns defaultValue.
	 */
	public static CommunicationType parseCommunicationType(String type, CommunicationType defaultValue)
	{
		try
		{
			return valueOf( type );
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}
}
