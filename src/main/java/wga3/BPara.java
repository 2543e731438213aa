/*
 * Carries four test-gas values and maps them to a 12-byte block in which only the first 8 bytes
 * hold data, as four two-byte shorts at offsets 0, 2, 4 and 6. Parsing and createSerializedData
 * share that layout. Bytes 8 to 11 are never read and are written only as zero.
 */
package wga3;

public class BPara
	implements Wga3Struct
{

	public int pruefgasCo;
	public int pruefgasCo2;
	public int pruefgasPropan;
	public int pruefgasO2;
	
	public BPara(int pruefgasCo, int pruefgasCo2, int pruefgasPropan, int pruefgasO2)
	{
		this.pruefgasCo = pruefgasCo;
		this.pruefgasCo2 = pruefgasCo2;
		this.pruefgasPropan = pruefgasPropan;
		this.pruefgasO2 = pruefgasO2;
	}
	
	public BPara(byte[] data)
		throws Wga3Exception
	{
		if (data.length != 12)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for BPara");
		pruefgasCo = Wga3Tools.byteArrayToShort(data, 0);
		pruefgasCo2 = Wga3Tools.byteArrayToShort(data, 2);
		pruefgasPropan = Wga3Tools.byteArrayToShort(data, 4);
		pruefgasO2 = Wga3Tools.byteArrayToShort(data, 6);
	}
	
	public byte[] createSerializedData()
	{
		byte[] result = new byte[12];
		Wga3Tools.fillByteArray(result, 0, result.length, (byte) 0x00);
		// The cast keeps only the low 16 bits, so a value outside the short range wraps around;
		// for example, 70000 is written as 4464.
		Wga3Tools.shortToByteArray(result, 0, (short) pruefgasCo);
		Wga3Tools.shortToByteArray(result, 2, (short) pruefgasCo2);
		Wga3Tools.shortToByteArray(result, 4, (short) pruefgasPropan);
		Wga3Tools.shortToByteArray(result, 6, (short) pruefgasO2);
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
		sb.append("BPara:\n");
		sb.append("  pruefgasCo: "+pruefgasCo+"\n");
		sb.append("  pruefgasCo2: "+pruefgasCo2+"\n");
		sb.append("  pruefgasPropan: "+pruefgasPropan+"\n");
		sb.append("  pruefgasO2: "+pruefgasO2+"\n");
		return new String(sb);
	}
	
}
