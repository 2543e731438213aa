package wow.win32tools;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Zugriff auf die Windows-Registry. Der Schluessel wird als HKEY-Nummer uebergeben, z.B.
 * -2147483646 fuer HKEY_LOCAL_MACHINE.
 */
public class Win32
{
	/**
	 * Liefert die Namen aller Werte unter dem Pfad.
	 */
	public static String[] enumRegistryValues(int hkey, String path) throws WinException
	{
		try
		{
			return Advapi32Util.registryGetValues(new WinReg.HKEY(hkey), path).keySet().toArray(new String[0]);
		}
		catch (Throwable t)
		{
			// also a machine without registry: its Advapi32 library cannot be loaded
			throw new WinException("enumRegistryValues " + path + ": " + t, t);
		}
	}

	/**
	 * Liefert den Text eines Wertes.
	 */
	public static String readRegistryValueString(int hkey, String path, String name) throws WinException
	{
		try
		{
			return Advapi32Util.registryGetStringValue(new WinReg.HKEY(hkey), path, name);
		}
		catch (Throwable t)
		{
			throw new WinException("readRegistryValueString " + path + "\\" + name + ": " + t, t);
		}
	}
}
