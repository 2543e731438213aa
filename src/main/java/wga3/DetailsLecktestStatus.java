/*
 * Decodes a status word into seven final flags taken from the contiguous bit positions 0 to 6,
 * fixed at construction, and lists them as log lines indented by four spaces without a header.
 * Bits 7 and above are not read, so the object cannot report anything beyond these seven flags.
 */
package wga3;

public class DetailsLecktestStatus
	implements Wga3Struct
{
	
	/**
	 * The raw status is stored but never printed; only the flags reach the log.
	 */
	protected final int status;
	public final boolean lecktestLaeuft;
	public final boolean lecktestAbgebrochen;
	public final boolean lecktestWarteAbdichtungAnbringen;
	public final boolean lecktestWarteAbdichtungEntfernen;
	public final boolean lecktestOk;
	public final boolean lecktestErrorDruckAufbau;
	public final boolean lecktestErrorDruckHalten;
	
	public DetailsLecktestStatus(int status)
	{
		this.status = status;
		this.lecktestLaeuft = Wga3Tools.getBit(status, 0);
		this.lecktestAbgebrochen = Wga3Tools.getBit(status, 1);
		this.lecktestWarteAbdichtungAnbringen = Wga3Tools.getBit(status, 2);
		this.lecktestWarteAbdichtungEntfernen = Wga3Tools.getBit(status, 3);
		this.lecktestOk = Wga3Tools.getBit(status, 4);
		this.lecktestErrorDruckAufbau = Wga3Tools.getBit(status, 5);
		this.lecktestErrorDruckHalten = Wga3Tools.getBit(status, 6);
	}
	
	/**
	 * Erzeugt für den Logdatensatz einen String mit den internen Daten
	 * 
	 * @return String
	 */
	@Override
	public String createLogData()
	{
		// Lines are written in bit order, so their sequence matches the constructor's assignments.
		StringBuffer sb = new StringBuffer();
		sb.append("    lecktestLaeuft: "+lecktestLaeuft+"\n");
		sb.append("    lecktestAbgebrochen: "+lecktestAbgebrochen+"\n");
		sb.append("    lecktestWarteAbdichtungAnbringen: "+lecktestWarteAbdichtungAnbringen+"\n");
		sb.append("    lecktestWarteAbdichtungEntfernen: "+lecktestWarteAbdichtungEntfernen+"\n");
		sb.append("    lecktestOk: "+lecktestOk+"\n");
		sb.append("    lecktestErrorDruckAufbau: "+lecktestErrorDruckAufbau+"\n");
		sb.append("    lecktestErrorDruckHalten: "+lecktestErrorDruckHalten+"\n");
		return new String(sb);
	}
	
}
