/*
 * Decodes a 28-byte device status record into three status words, three message counters and four
 * day counters, and writes a log text of the status words. The constructor rejects any other
 * length. createLogData expands status and bStatus through DetailsStatus and DetailsBStatus,
 * prints dStatus only as its raw number, and leaves out all the counters.
 */
package wga3;

public class Status implements Wga3Struct
{

	public int		status;

	public int		bStatus;

	public int		dStatus;

	public int		meldInfoZ;

	public int		meldWarnZ;

	public int		meldFehlZ;

	public int		bTageBisJust;

	public int		bTageBisWartung;

	public int		dTageBisWartung;

	public int		dTageBisHJWartung;


	public Status(
			byte[] data
	) throws Wga3Exception
	{
		if (data.length != 28)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for Status");

		status = Wga3Tools.byteArrayToInt(data, 0);
		bStatus = Wga3Tools.byteArrayToInt(data, 4);
		dStatus = Wga3Tools.byteArrayToInt(data, 8);
		// After the three status words at offsets 0, 4 and 8, the remaining fields sit two bytes
		// apart, from offset 12 to 24.
		meldInfoZ = Wga3Tools.byteArrayToShort(data, 12);
		meldWarnZ = Wga3Tools.byteArrayToShort(data, 14);
		meldFehlZ = Wga3Tools.byteArrayToShort(data, 16);
		bTageBisJust = Wga3Tools.byteArrayToShort(data, 18);
		bTageBisWartung = Wga3Tools.byteArrayToShort(data, 20);
		dTageBisWartung = Wga3Tools.byteArrayToShort(data, 22);
		dTageBisHJWartung = Wga3Tools.byteArrayToShort(data, 24);
	}

	@Override
	public String createLogData()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Status:\n");

		sb.append("  status: " + status + "\n");
		DetailsStatus s = new DetailsStatus(status);
		sb.append(s.createLogData() + "\n");

		sb.append("  bStatus: " + bStatus + "\n");
		DetailsBStatus bs = new DetailsBStatus(bStatus);
		sb.append(bs.createLogData() + "\n");

		sb.append("  dStatus: " + dStatus + "\n");

		return new String(sb);
	}

}
