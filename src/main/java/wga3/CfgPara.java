/*
 * Represents one numbered configuration parameter whose value is either text or an integer, as
 * marked by typ, and converts it to and from a 48-byte block. The layout is a word nr at 0, a word
 * typ at 2, a 40-byte ANSI text field at 4 and a four-byte integer at 44. The two-argument
 * constructors set the unused value to an empty string or to 0.
 */
package wga3;

public class CfgPara
	implements Wga3Struct
{

	public static final int PARAMTYPE_String = 1;
	public static final int PARAMTYPE_Integer = 2;

	public int nr;
	public int typ;
	public String wert;
	public int nWert;

	public CfgPara(int nr, int typ, String wert, int nWert)
	{
		this.nr = nr;
		this.typ = typ;
		this.wert = wert;
		this.nWert = nWert;
	}
	
	public CfgPara(int nr, String wert)
	{
		this.nr = nr;
		this.typ = PARAMTYPE_String;
		this.wert = wert;
		this.nWert = 0;
	}

	public CfgPara(int nr, int nWert)
	{
		this.nr = nr;
		this.typ = PARAMTYPE_Integer;
		this.wert = "";
		this.nWert = nWert;
	}

	public CfgPara(byte[] data)
		throws Wga3Exception
	{
		if (data.length != 48)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for CfgPara");
		nr = Wga3Tools.byteArrayToWord(data, 0);
		typ = Wga3Tools.byteArrayToWord(data, 2);
		// The text always spans the 40 bytes up to offset 43, so cutting longer text and padding
		// shorter text are left to the Wga3Tools helpers.
		wert = Wga3Tools.byteArrayToStringAnsi(data, 4, 40);
		nWert = Wga3Tools.byteArrayToInt(data, 44);
	}
	
	public byte[] createSerializedData()
	{
		byte[] result = new byte[48];
		Wga3Tools.fillByteArray(result, 0, 46, (byte) 0x00);
		Wga3Tools.wordToByteArray(result, 0, nr);
		Wga3Tools.wordToByteArray(result, 2, typ);
		Wga3Tools.stringToByteArrayAnsi(result, 4, 40, wert);
		Wga3Tools.intToByteArray(result, 44, nWert);
		return result;
	}
	
	/**
	 * Erzeugt für den Logdatensatz einen String mit den internen Daten
	 * 
	 * @return String
	 */
	@Override
	public String createLogData()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CfgPara:\n");
		sb.append("  nr: "+nr+"\n");
		sb.append("  typ: "+typ+"\n");
		sb.append("  wert: "+wert+"\n");
		sb.append("  nWert: "+nWert+"\n");
		return new String(sb);
	}
	
}
