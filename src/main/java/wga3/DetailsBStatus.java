/*
 * Turns a 32-bit status word into named boolean flags, one bit position per flag, and renders them
 * as indented log lines. All flags are final and are computed once in the constructor from the
 * given word, so an instance is a snapshot of one reading. BMesswerte builds one from its bStatus
 * field while writing its own log entry and appends the result there.
 */
package wga3;

public class DetailsBStatus
	implements Wga3Struct
{

	/**
	 * The raw word is kept alongside the flags, but createLogData prints only the decoded flags.
	 */
	protected final int bStatus;
	public final boolean messbetriebGestartet;
	public final boolean messwerteVorhanden;
	public final boolean messbankWirdVorbereitet;
	public final boolean lecktestErforderlich;
	public final boolean lecktestLaeuft;
	public final boolean lecktestNichtOk;
	public final boolean hcRueckstandLaeuft;
	public final boolean hcRueckstandNichtOk;
	public final boolean nullgasJustierungErforderlich;
	public final boolean nullgasJustierungLaeuft;
	public final boolean nullgasJustierungNichtOk;
	public final boolean geraetSpuelt;
	public final boolean pruefgasJustierungBaldErforderlich;
	public final boolean pruefgasJustierungErforderlich;
	public final boolean o2SensorWechselErforderlich;
	public final boolean o2SensorSpannungNotOk;
	public final boolean noxSensorWechselErforderlich;
	public final boolean noxSensorSpannungNotOk;
	public final boolean pumpeSteht;
	public final boolean hcLimitReached;
	public final boolean messbankwartungBaldErforderlich;
	public final boolean messbankwartungErforderlich;
	public final boolean eichfreigabeTreiberErforderlich;
	public final boolean eichfreigabeSoftwareErforderlich;
	
	/**
	 * Bit positions 14 to 16, 21 to 23, 26 and 27 are not mapped to any flag, so whatever they
	 * hold is dropped. Adding a flag needs a new final field, an assignment here and a line in
	 * createLogData.
	 */
	public DetailsBStatus(int bStatus)
	{
		this.bStatus = bStatus;
		this.messbetriebGestartet = Wga3Tools.getBit(bStatus, 0);
		this.messwerteVorhanden = Wga3Tools.getBit(bStatus, 1);
		this.messbankWirdVorbereitet = Wga3Tools.getBit(bStatus, 2);
		this.lecktestErforderlich = Wga3Tools.getBit(bStatus, 3);
		this.lecktestLaeuft = Wga3Tools.getBit(bStatus, 4);
		this.lecktestNichtOk = Wga3Tools.getBit(bStatus, 5);
		this.hcRueckstandLaeuft = Wga3Tools.getBit(bStatus, 6);
		this.hcRueckstandNichtOk = Wga3Tools.getBit(bStatus, 7);
		this.nullgasJustierungErforderlich = Wga3Tools.getBit(bStatus, 8);
		this.nullgasJustierungLaeuft = Wga3Tools.getBit(bStatus, 9);
		this.nullgasJustierungNichtOk = Wga3Tools.getBit(bStatus, 10);
		this.geraetSpuelt = Wga3Tools.getBit(bStatus, 11);
		this.pruefgasJustierungBaldErforderlich = Wga3Tools.getBit(bStatus, 12);
		this.pruefgasJustierungErforderlich = Wga3Tools.getBit(bStatus, 13);
		this.o2SensorWechselErforderlich = Wga3Tools.getBit(bStatus, 17);
		this.o2SensorSpannungNotOk = Wga3Tools.getBit(bStatus, 18);
		this.noxSensorWechselErforderlich = Wga3Tools.getBit(bStatus, 19);
		this.noxSensorSpannungNotOk = Wga3Tools.getBit(bStatus, 20);
		// Position 31 is the sign bit of a Java int, so any negative bStatus value has the last
		// flag's bit set.
		this.pumpeSteht = Wga3Tools.getBit(bStatus, 24);
		this.hcLimitReached = Wga3Tools.getBit(bStatus, 25);
		this.messbankwartungBaldErforderlich = Wga3Tools.getBit(bStatus, 28);
		this.messbankwartungErforderlich = Wga3Tools.getBit(bStatus, 29);
		this.eichfreigabeTreiberErforderlich = Wga3Tools.getBit(bStatus, 30);
		this.eichfreigabeSoftwareErforderlich = Wga3Tools.getBit(bStatus, 31);
	}
	
	/**
	 * Erzeugt für den Logdatensatz einen String mit den internen Daten
	 * 
	 * @return String
	 */
	@Override
	public String createLogData()
	{
		// Emits no header and indents each flag by four spaces, so the lines nest under the
		// two-space "bStatus:" line that BMesswerte writes before them. The order follows the bit
		// positions used in the constructor.
		StringBuffer sb = new StringBuffer();
		sb.append("    messbetriebGestartet: "+messbetriebGestartet+"\n");
		sb.append("    messwerteVorhanden: "+messwerteVorhanden+"\n");
		sb.append("    messbankWirdVorbereitet: "+messbankWirdVorbereitet+"\n");
		sb.append("    lecktestErforderlich: "+lecktestErforderlich+"\n");
		sb.append("    lecktestLaeuft: "+lecktestLaeuft+"\n");
		sb.append("    lecktestNichtOk: "+lecktestNichtOk+"\n");
		sb.append("    hcRueckstandLaeuft: "+hcRueckstandLaeuft+"\n");
		sb.append("    hcRueckstandNichtOk: "+hcRueckstandNichtOk+"\n");
		sb.append("    nullgasJustierungErforderlich: "+nullgasJustierungErforderlich+"\n");
		sb.append("    nullgasJustierungLaeuft: "+nullgasJustierungLaeuft+"\n");
		sb.append("    nullgasJustierungNichtOk: "+nullgasJustierungNichtOk+"\n");
		sb.append("    geraetSpuelt: "+geraetSpuelt+"\n");
		sb.append("    pruefgasJustierungBaldErforderlich: "+pruefgasJustierungBaldErforderlich+"\n");
		sb.append("    pruefgasJustierungErforderlich: "+pruefgasJustierungErforderlich+"\n");
		sb.append("    o2SensorWechselErforderlich: "+o2SensorWechselErforderlich+"\n");
		sb.append("    o2SensorSpannungNotOk: "+o2SensorSpannungNotOk+"\n");
		sb.append("    noxSensorWechselErforderlich: "+noxSensorWechselErforderlich+"\n");
		sb.append("    noxSensorSpannungNotOk: "+noxSensorSpannungNotOk+"\n");
		sb.append("    pumpeSteht: "+pumpeSteht+"\n");
		sb.append("    hcLimitReached: "+hcLimitReached+"\n");
		sb.append("    messbankwartungBaldErforderlich: "+messbankwartungBaldErforderlich+"\n");
		sb.append("    messbankwartungErforderlich: "+messbankwartungErforderlich+"\n");
		sb.append("    eichfreigabeTreiberErforderlich: "+eichfreigabeTreiberErforderlich+"\n");
		sb.append("    eichfreigabeSoftwareErforderlich: "+eichfreigabeSoftwareErforderlich+"\n");
		// The string ends with a newline and BMesswerte appends another, which leaves a blank line
		// after this block in its log.
		return new String(sb);
	}
	
}
