/*
 * Decodes a status word into four final flags read from bit positions 0, 1, 4 and 5, and lists
 * them as log lines indented by four spaces. Positions 2 and 3 and everything above 5 are ignored.
 */
package wga3;

public class DetailsHcRueckstandStatus
	implements Wga3Struct
{

	protected final int status;
	public final boolean hcRueckstandLaeuft;
	public final boolean hcRueckstandAbgebrochen;
	public final boolean hcRueckstandOk;
	public final boolean hcRueckstandError;
	
	public DetailsHcRueckstandStatus(int status)
	{
		this.status = status;
		this.hcRueckstandLaeuft = Wga3Tools.getBit(status, 0);
		this.hcRueckstandAbgebrochen = Wga3Tools.getBit(status, 1);
		this.hcRueckstandOk = Wga3Tools.getBit(status, 4);
		this.hcRueckstandError = Wga3Tools.getBit(status, 5);
	}
	
	/**
	 * Erzeugt für den Logdatensatz einen String mit den internen Daten
	 * 
	 * @return String
	 */
	@Override
	public String createLogData()
	{
		// Only the decoded flags are printed, not the raw status, and there is no header line.
		StringBuffer sb = new StringBuffer();
		sb.append("    hcRueckstandLaeuft: "+hcRueckstandLaeuft+"\n");
		sb.append("    hcRueckstandAbgebrochen: "+hcRueckstandAbgebrochen+"\n");
		sb.append("    hcRueckstandOk: "+hcRueckstandOk+"\n");
		sb.append("    hcRueckstandError: "+hcRueckstandError+"\n");
		return new String(sb);
	}
	
}
