/*
 * Holds the reply to a login as four integer values and converts it to and from an 8-byte block
 * made of four consecutive two-byte words. The byte-array constructor and createSerializedData use
 * the same offsets 0, 2, 4 and 6, so a block that is read in and written back keeps these words in
 * place. createLogData prints the stored numbers.
 */
package wga3;

public class AnmeldungAntwort
	implements Wga3Struct
{
	
	int betriebsMaske;
	int zugriffsRechte;
	int releaseVersion;
	int zusatzDateien;
	
	public AnmeldungAntwort(int betriebsMaske, int zugriffsRechte, int releaseVersion, int zusatzDateien)
	{
		this.betriebsMaske = betriebsMaske;
		this.zugriffsRechte = zugriffsRechte;
		this.releaseVersion = releaseVersion;
		this.zusatzDateien = zusatzDateien;
	}
	
	public AnmeldungAntwort(byte[] data)
		throws Wga3Exception
	{
		// Any length other than 8 is rejected before reading, so the word read at offset 6 never
		// runs past the end.
		if (data.length != 8)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for AnmeldungAntwort");
		betriebsMaske = Wga3Tools.byteArrayToWord(data, 0);
		zugriffsRechte = Wga3Tools.byteArrayToWord(data, 2);
		releaseVersion = Wga3Tools.byteArrayToWord(data, 4);
		zusatzDateien = Wga3Tools.byteArrayToWord(data, 6);
	}
	
	public byte[] createSerializedData()
	{
		byte[] result = new byte[8];
		Wga3Tools.fillByteArray(result, 0, result.length, (byte) 0x00);
		Wga3Tools.wordToByteArray(result, 0, betriebsMaske);
		Wga3Tools.wordToByteArray(result, 2, zugriffsRechte);
		Wga3Tools.wordToByteArray(result, 4, releaseVersion);
		Wga3Tools.wordToByteArray(result, 6, zusatzDateien);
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
		sb.append("AnmeldungAntwort:\n");
		sb.append("  betriebsMaske: "+betriebsMaske+"\n");
		sb.append("  zugriffsRechte: "+zugriffsRechte+"\n");
		sb.append("  releaseVersion: "+releaseVersion+"\n");
		sb.append("  zusatzDateien: "+zusatzDateien+"\n");
		return new String(sb);
	}
	
}
