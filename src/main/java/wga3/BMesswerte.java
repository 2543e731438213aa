package wga3;

/**
 * Measured values of the gas bench, read from a fixed 38-byte record. Getters turn the scaled raw
 * integers into doubles.
 */
public class BMesswerte
	implements Wga3Struct
{
	
	public int co;
	public int co2;
	public int o2;
	// Kohlenwasserstoff
	public int hc;
	// Lambdawert [*1000]
	public int lambda;
	// Motorumdrehungen [rpm]
	public int rpm;
	// Motortemperatur [C*10]
	public int motTemp;
	public int pef;
	// Druck vor Pumpe
	public int druckVorPumpe;
	// Druck nach Pumpe
	public int druckNachPumpe;
	// Durchfluss
	public int mbDurchfluss;
	// Status der Messbank
	public int status;
	public int bStatus;
	// Anzahl der Meldungen
	public int meldInfoZ;
	public int meldWarnZ;
	public int meldFehlZ;

	/**
	 * Gibt den CO Wert zur³ck
	 * 
	 * @return CO
	 */
	public double getCo()
	{
		// co is stored in thousandths, so 1500 gives 1.5.
		return (double) co / 1000.0;
	}
	
	// CO-Anteil an CO+CO2, skaliert mit Faktor 10
	public double getCo_Corr2()
	{
		double COValue = getCo();
		double CO2Value = getCo2();
		// Returns 0.0 when either value is zero, which also keeps the sum from being zero.
		// Example: CO 1.5 and CO2 13.5 give 10 * 1.5 / 15 = 1.0.
		if (COValue != 0.0 && CO2Value != 0.0)
		{
			return 10.0 * COValue / (COValue + CO2Value);
		}
		return 0.0;
	}
	
	// CO-Anteil an CO+CO2, skaliert mit Faktor 15
	public double getCo_Corr4()
	{
		double COValue = getCo();
		double CO2Value = getCo2();
		// Same rule as getCo_Corr2 with factor 15. CO 1.5 and CO2 13.5 give 1.5.
		if (COValue != 0.0 && CO2Value != 0.0)
		{
			return 15.0 * COValue / (COValue + CO2Value);
		}
		return 0.0;
	}

	/**
	 * Gibt den CO2 Wert zur³ck
	 * 
	 * @return CO2
	 */
	public double getCo2()
	{
		// co2 is stored in hundredths, so 1350 gives 13.5.
		return (double) co2 / 100;
	}

	/**
	 * Gibt den HC Wert zur³ck
	 * 
	 * @return HC
	 */
	public double getHc()
	{
		return hc;
	}

	/**
	 * Gibt den Lamdawert zur³ck
	 * 
	 * @return Lambda
	 */
	public double getLambda()
	{
		return (double) lambda / 1000;
	}

	/**
	 * Gibt den O2 Wert zur³ck
	 * 
	 * @return O2
	 */
	public double getO2()
	{
		return (double) o2 / 100;
	}

	/**
	 * Gibt die Umdrehungen pro Minute zur³ck
	 * 
	 * @return RPM
	 */
	public double getRpm()
	{
		// A zero reading returns Double.MIN_VALUE, the smallest positive double, not 0.
		if (rpm == 0)
			return Double.MIN_VALUE;
		else
			return rpm;
	}
	
	/**
	 * Gibt die Motortemperatur zur³ck
	 * 
	 * @return Motortemperatur in øC
	 */
	public double getMotTemp()
	{
		// motTemp is in tenths of a degree, so 853 gives 85.3. Raw values of 10000 or more return
		// Double.MIN_VALUE.
		if (motTemp >= 10000)
			return Double.MIN_VALUE;
		else
			return (double) motTemp / 10;
	}

	/**
	 * Gibt mbdurchfluss zur³ck
	 * 
	 * @return Durchfluss
	 */
	public double getDurchfluss()
	{
		// Zero flow while druckVorPumpe is nonzero returns Double.MIN_VALUE. Otherwise the value
		// is in thousandths, so 2500 gives 2.5.
		if ((mbDurchfluss == 0) && (druckVorPumpe != 0))
			return Double.MIN_VALUE;
		else
			return (double) mbDurchfluss / 1000;
	}

	/**
	 * Gibt druckNachPumpe zur³ck
	 * 
	 * @return Druck
	 */
	public double getDruckNachPumpe()
	{
		return (double) druckNachPumpe / 10.0;
	}

	/**
	 * Gibt druckVorPumpe zur³ck
	 * 
	 * @return Druck
	 */
	public double getDruckVorPumpe()
	{
		return (double) druckVorPumpe / 10.0;
	}

	public double getPEF()
	{
		return (double) pef / 1000;
	}
	
	public BMesswerte(byte[] data)
		throws Wga3Exception
	{
		// Bytes 22 and 23 are never read: mbDurchfluss ends at 21 and status starts at 24.
		if (data.length != 38)
			throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH, "Invalid data length for BMesswerte ("+data.length+")");
		co = Wga3Tools.byteArrayToShort(data, 0);
		co2 = Wga3Tools.byteArrayToShort(data, 2);
		o2 = Wga3Tools.byteArrayToShort(data, 4);
		hc = Wga3Tools.byteArrayToShort(data, 6);
		lambda = Wga3Tools.byteArrayToShort(data, 8);
		rpm = Wga3Tools.byteArrayToShort(data, 10);
		motTemp = Wga3Tools.byteArrayToShort(data, 12);
		pef = Wga3Tools.byteArrayToShort(data, 14);
		druckVorPumpe = Wga3Tools.byteArrayToShort(data, 16);
		druckNachPumpe = Wga3Tools.byteArrayToShort(data, 18);
		mbDurchfluss = Wga3Tools.byteArrayToShort(data, 20);
		status = Wga3Tools.byteArrayToInt(data, 24);
		bStatus = Wga3Tools.byteArrayToInt(data, 28);
		meldInfoZ = Wga3Tools.byteArrayToShort(data, 32);
		meldWarnZ = Wga3Tools.byteArrayToShort(data, 34);
		meldFehlZ = Wga3Tools.byteArrayToShort(data, 36);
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
		sb.append("BMesswerte:\n");
		sb.append("  c0: "+co+"\n");
		sb.append("  c02: "+co2+"\n");
		sb.append("  o2: "+o2+"\n");
		sb.append("  hc: "+hc+"\n");
		sb.append("  lambda: "+lambda+"\n");
		sb.append("  rpm: "+rpm+"\n");
		sb.append("  motTemp: "+motTemp+"\n");
		sb.append("  pef: "+pef+"\n");
		sb.append("  druckVorPumpe: "+druckVorPumpe+"\n");
		sb.append("  druckNachPumpe: "+druckNachPumpe+"\n");
		sb.append("  status: "+status+"\n");
		// Both status words are also written out flag by flag, so the log shows which bits were
		// set.
		DetailsStatus ds = new DetailsStatus(status);
		sb.append(ds.createLogData()+"\n");
		sb.append("  bStatus: "+bStatus+"\n");
		DetailsBStatus bs = new DetailsBStatus(bStatus);
		sb.append(bs.createLogData()+"\n");
		sb.append("  meldInfoZ: "+meldInfoZ+"\n");
		sb.append("  meldWarnZ: "+meldWarnZ+"\n");
		sb.append("  meldFehlZ: "+meldFehlZ+"\n");
		return new String(sb);
	}
	
}
