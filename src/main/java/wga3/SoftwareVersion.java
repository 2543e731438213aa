/*
 * Decodes a software version record into immutable fields and formats it for logging. Reading
 * starts at an offset the caller gives. Date and time are read as fixed 12-byte ANSI text blocks.
 * createLogData shows the raw version number next to the dotted form from getVersionAsString.
 */
package wga3;

public class SoftwareVersion implements Wga3Struct
{

	final public int	teil;

	final public int	version;

	final public String	datum;

	final public String	zeit;

	final public int	sollCS;

	final public int	istCS;


	public SoftwareVersion(
			byte[] data,
			int offset
	) throws Wga3Exception
	{
		teil = Wga3Tools.byteArrayToShort(data, 0);
		// From offset, the layout is the version, then datum at offset+4 and zeit at offset+16 (12
		// bytes each), then the two checksum words at offset+28 and offset+32.
		version = Wga3Tools.byteArrayToInt(data, offset);
		datum = Wga3Tools.byteArrayToStringAnsi(data, offset + 4, 12);
		zeit = Wga3Tools.byteArrayToStringAnsi(data, offset + 16, 12);
		sollCS = Wga3Tools.byteArrayToInt(data, offset + 28);
		istCS = Wga3Tools.byteArrayToInt(data, offset + 32);
	}

	/**
	 * Pads the version to at least six digits and formats it as x.yy.zzz
	 */
	public String getVersionAsString()
	{
		String s = Integer.toString(version);
		while (s.length() < 6)
			s = "0" + s;

		// The last three digits, the two before them and whatever remains form the three parts.
		// For example, 12345 pads to 012345 and becomes 0.12.345, while 1234567 becomes 12.34.567.
		int l = s.length();
		StringBuffer sb = new StringBuffer();
		sb.append(s.substring(0, l - 5));
		sb.append('.');
		sb.append(s.substring(l - 5, l - 3));
		sb.append('.');
		sb.append(s.substring(l - 3, l));

		return new String(sb);
	}

	@Override
	public String createLogData()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SoftwareVersion:\n");
		sb.append("  teil: " + teil + "\n");
		sb.append("  version: " + version + " (" + getVersionAsString() + ")" + "\n");
		sb.append("  datum: " + datum + "\n");
		sb.append("  zeit: " + zeit + "\n");
		sb.append("  sollCS: " + sollCS + "\n");
		sb.append("  istCS: " + istCS + "\n");
		return new String(sb);
	}

}
