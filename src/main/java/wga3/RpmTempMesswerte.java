/*
 * Decodes a fixed-size binary record of engine speed, engine temperature and related counters into
 * public int fields, and renders them as indented text lines for logging. The constructor accepts
 * only a 38-byte buffer and throws on any other length. createLogData then reads the stored fields
 * and expands the two status words through DetailsStatus and DetailsBStatus.
 */
package wga3;

public class RpmTempMesswerte implements Wga3Struct
{

	public int		rpm;

	public int		motTemp;

	public int		erfassungSystem;

	public int		arbeitsweise;

	public int		zylinder;

	public int		faktor;

	public int		status;

	public int		bStatus;

	public int		meldInfoZ;

	public int		meldWarnZ;

	public int		meldFehlZ;


	public int getRpm()
	{
		return this.rpm;
	}

	public int getMotTemp()
	{
		return this.motTemp;
	}

	public RpmTempMesswerte(
			byte[] data
	) throws Wga3Exception
	{
		// The length is checked before any read, so a wrong-size buffer throws a Wga3Exception
		// that includes the actual length, instead of failing partway through decoding.
		if (data.length != 38)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for BMesswerte (" + data.length + ")");

		rpm = Wga3Tools.byteArrayToShort(data, 0);
		motTemp = Wga3Tools.byteArrayToShort(data, 2);
		erfassungSystem = Wga3Tools.byteArrayToShort(data, 4);
		arbeitsweise = Wga3Tools.byteArrayToShort(data, 6);
		zylinder = Wga3Tools.byteArrayToShort(data, 8);
		faktor = Wga3Tools.byteArrayToShort(data, 10);
		// The two status words are spaced four bytes apart, so the offsets jump from 12 to 16 to
		// 20 here, while the surrounding fields step by two.
		status = Wga3Tools.byteArrayToInt(data, 12);
		bStatus = Wga3Tools.byteArrayToInt(data, 16);
		meldInfoZ = Wga3Tools.byteArrayToShort(data, 20);
		meldWarnZ = Wga3Tools.byteArrayToShort(data, 22);
		meldFehlZ = Wga3Tools.byteArrayToShort(data, 24);
	}

	@Override
	public String createLogData()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RpmTempMesswerte:\n");
		sb.append("  rpm: " + rpm + "\n");
		sb.append("  motTemp: " + motTemp + "\n");
		sb.append("  erfassungSystem: " + erfassungSystem + "\n");
		sb.append("  arbeitsweise: " + arbeitsweise + "\n");
		sb.append("  zylinder: " + zylinder + "\n");
		sb.append("  faktor: " + faktor + "\n");

		sb.append("  status: " + status + "\n");
		// Each status word is appended first as its raw number and then as the text DetailsStatus
		// or DetailsBStatus builds from it.
		DetailsStatus ds = new DetailsStatus(status);
		sb.append(ds.createLogData() + "\n");

		sb.append("  bStatus: " + bStatus + "\n");
		DetailsBStatus dbs = new DetailsBStatus(bStatus);
		sb.append(dbs.createLogData() + "\n");

		sb.append("  meldInfoZ: " + meldInfoZ + "\n");
		sb.append("  meldWarnZ: " + meldWarnZ + "\n");
		sb.append("  meldFehlZ: " + meldFehlZ + "\n");

		return new String(sb);
	}

}
