/*
 * Wraps each device request in a method that builds a ParameterDataBlock from 0xE1 and a
 * per-request code, sends it through the inherited communicateWithBox, and turns the answer's data
 * bytes into a result object or plain value. Most methods check their arguments first and throw
 * Wga3Exception with ERR_INVALID_PARAMETER before anything is sent. Setters then decode the answer
 * as an Ergebnis and treat any nonzero antwort as a rejection, raising that same code. No request
 * method changes a field, so each call is one self-contained request and answer.
 */
package wga3;

public class Wga3Hardware extends Wga3Communication {

	/**
	 * Hands the log provider to Wga3Communication, keeps the callback, and builds the error and
	 * warning helper with a reference to this object; none of the request methods below read
	 * callback or err.
	 */
	public Wga3Hardware(Wga3HardwareCallbackInterface callback,Wga3LogProvider log_provider)
	{
		super(log_provider);
		this.callback=callback;
		err=new Wga3ErrorsAndWarnings(this);
	}

	/**
	 * nullgasKontroll accepts exactly 0 to 2, which matches these three values.
	 */
	public static final int NULL_KALIBRATION_ReadStatus=0; // nur Status auslesen
	public static final int NULL_KALIBRATION_Start=1; // Nullkalibrierung starten
	public static final int NULL_KALIBRATION_Stop=2; // Nullkalibrierung beenden
	
	/**
	 * The commands are 0 for a status read plus the single bits 1, 2 and 4; lecktestKontroll
	 * accepts any value from 0 to 4.
	 */
	public static final int LECKTEST_ReadStatus=0; // nur Status auslesen
	public static final int LECKTEST_Start=1; // Lecktest starten
	public static final int LECKTEST_Stop=2; // Lecktest beenden (Abbruch)
	public static final int LECKTEST_Continue=4; // Lecktest beendet mit Ok
	
	public static final int HCREST_ReadStatus=0; // nur Status auslesen
	public static final int HCREST_Start=1; // HC-Restmessung starten
	public static final int HCREST_Stop=2; // HC-Restmessung beenden
	
	public static final int PRUEFGAS_ReadStatus=0; // nur Status auslesen
	public static final int PRUEFGAS_Start=1; // Prüfgaskontrolle starten
	public static final int PRUEFGAS_Stop=2; // Prüfgaskontrolle beenden (Abbruch)
	public static final int PRUEFGAS_Continue=4; // Prüfgaskontrolle beendet mit Ok
	/**
	 * Each mask is a distinct power of two from 16 to 256, so masks combine by OR without
	 * overlapping each other or the command values 0 to 4.
	 */
	public static final int PRUEFGAS_MASK_Co=16; 
	public static final int PRUEFGAS_MASK_Co2=32; 
	public static final int PRUEFGAS_MASK_Hc=64; 
	public static final int PRUEFGAS_MASK_O2=128; 
	public static final int PRUEFGAS_MASK_Nox=256; 
	
	public static final int SPUELEN_ReadStatus=0; // nur Status auslesen
	public static final int SPUELEN_Start=1; // Spuelzeit starten
	public static final int SPUELEN_Stop=2; // Spuelzeit beenden
			
	/**
	 * setKanalMode accepts only these two values, while getKanalMode returns the device's word
	 * without checking it against them.
	 */
	public static final int KANAL_MODE_2Kanal=1;
	public static final int KANAL_MODE_4Kanal=2;	
	
	/**
	 * bMesswerteEinfrieren accepts 1 to 4, which covers these three values and also 3.
	 */
	public static final int EINFRIEREN_Start=1;
	public static final int EINFRIEREN_StartMitDruck=2;
	public static final int EINFRIEREN_Ende=4;
	
	/**
	 * Only these four numbers pass the check in getSoftVersion.
	 */
	public static final int SOFTVERSION_Messgeraetetreiber=65;
	public static final int SOFTVERSION_BenzinMessbanksoftware=67;
	public static final int SOFTVERSION_DieselMesskopfsoftware=66;
	public static final int SOFTVERSION_Anwendungssoftware=33;

	/**
	 * These are selectors for the kontroll argument of meldungen, which sends whatever int it gets
	 * without a range check.
	 */
	public static final int MELDUNG_LetzteMeldung=1;
	public static final int MELDUNG_ErsteMeldung=2;
	public static final int MELDUNG_NaechsteAeltere=5;
	public static final int MELDUNG_NaechsteNeuere=6;
	public static final int MELDUNG_Loeschen=0x10;
	public static final int MELDUNG_AlleLoeschen=0x20;
	
	/**
	 * Valid numbers for getCfgPara and setCfgPara are 0 to 329.
	 */
	private static final int MAX_CFG_PARAMS=330;
	
	/**
	 * Sends no parameter; the whole answer payload goes to the BMesswerte constructor, which does
	 * the field decoding.
	 */
	public BMesswerte getBMesswerte() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0010);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new BMesswerte(answer.data);
	}														
	
	public Status bStartStop(boolean start) throws Wga3Exception
	{
		// Encodes start as 1 and stop as 2, unlike setDrucker, which uses 1 and 0.
		int par=(start==true ? 1 : 2);
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0012,par);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new Status(answer.data);
	}
	
	public NullJustierung nullgasKontroll(int command) throws Wga3Exception
	{
		// This is a range check only: any int from 0 to 2 is sent unchanged as the block's
		// parameter.
		if (command<0 || command>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"nullGasKontroll - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0014,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new NullJustierung(answer.data);
			}
	}
	
	public Lecktest lecktestKontroll(int command) throws Wga3Exception
	{
		// The bound 4 admits LECKTEST_Continue; the value 3 also passes this check.
		if (command<0 || command>4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"lecktestKontroll - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0016,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new Lecktest(answer.data);
			}
	}			
	
	public HcRest hcRestKontroll(int command) throws Wga3Exception
	{
		if (command<0 || command>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"hcRestKontroll - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0018,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new HcRest(answer.data);
			}
	}			
	
	public Pruefgas pruefgasKontroll(int command) throws Wga3Exception
	{
		// The bound 4 admits PRUEFGAS_Continue; any value of 16 or more, such as a mask value, is
		// rejected here.
		if (command<0 || command>4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"pruefgasKontroll - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x001A,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new Pruefgas(answer.data);
			}
	}
	
	/**
	 * Returns a plain Status rather than a dedicated result type, as bStartStop and getStatus do.
	 */
	public Status spuelenKontroll(int command) throws Wga3Exception
	{
		if (command<0 || command>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"spuelenKontroll - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x001B,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new Status(answer.data);
			}
	}
	
	public BMesswerte bMesswerteEinfrieren(int command) throws Wga3Exception
	{
		// The lower bound is 1 here, so 0, the status-only value of the other control methods, is
		// rejected.
		if (command<1 || command>4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"bMesswerteEinfrieren - Invalid command");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x001C,command);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				return new BMesswerte(answer.data);
			}
	}											
															
	/**
	 * The answer is discarded, so only errors raised by communicateWithBox reach the caller.
	 */
	public void bWartung() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x001E);
		communicateWithBox(cmd);
	}											
	
	public void setDrehPara(DrehPara params) throws Wga3Exception
	{
		// The checks run in order and only the first failing field is reported, so a params with
		// both a bad zylinder and a bad faktor reports only zylinder.
		if (params.erfassungSystem<1 || params.erfassungSystem>8)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for erfassungSystem (range 1..8)");
			}
		else if (params.arbeitsweise<1 || params.arbeitsweise>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for arbeitsweise (range 1..2)");
			}
		else if (params.zylinder<1 || params.zylinder>12)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for zylinder (range 1..12)");
			}
		else if ((params.faktor<1 || params.faktor>4) && params.faktor!=-2 && params.faktor!=-4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for faktor (range 1..4,-2,-4)");
			}
		else
			{
				// Serialization happens only after all four field checks have passed.
				byte[] par=params.createSerializedData();
					
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0040,par);
				ParameterDataBlock answer = communicateWithBox(cmd);
				Ergebnis e=new Ergebnis(answer.data);
				// The device can still refuse values that passed the local checks; a nonzero
				// antwort is reported with the same ERR_INVALID_PARAMETER code as a local failure.
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - WGA3 detected invalid parameter value");
			}
	}
	
	public void setBPara(BPara param) throws Wga3Exception
	{
		// There are no local checks: BPara is serialized as it is, and only the device's answer
		// can reject it.
		byte[] par=param.createSerializedData();
			
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0042,par);
		ParameterDataBlock answer = communicateWithBox(cmd);
		Ergebnis e=new Ergebnis(answer.data);
		if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setBPara - WGA3 detected invalid parameter value");
	}
	
	public void setKanalMode(int kanalCtrl) throws Wga3Exception
	{
		if (kanalCtrl<1 || kanalCtrl>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setKanalMode - Invalid kanalCtrl");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0045,kanalCtrl);
				ParameterDataBlock answer = communicateWithBox(cmd);
				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setKanalMode - WGA3 detected invalid parameter value");				
			}
	}
	
	public void setDatum(String datum) throws Wga3Exception
	{
		// The pattern is two digits, a period (\x2e), two digits, a period and four digits, 10
		// characters in all. Only the shape is checked, so 99.99.9999 passes here and only the
		// device can refuse it.
		String regExDate="\\d{2}\\x2e\\d{2}\\x2e\\d{4}";
		if (Wga3Tools.checkStringRegEx(datum,regExDate)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDatum - Invalid date syntax");
			}
		else
			{
				// The buffer is one byte longer than the 10-character date; the text is written
				// from offset 0, with 11 given to stringToByteArrayAnsi as the length limit.
				byte[] par=new byte[11];
				Wga3Tools.stringToByteArrayAnsi(par,0,11,datum);

				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0046,par);
				ParameterDataBlock answer = communicateWithBox(cmd);

				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDatum - WGA3 detected invalid parameter value");				
			}
	}	
	
	
	
	
	public void setZeit(String zeit) throws Wga3Exception
	{
		// \x3a is the colon, so the accepted shape is two-digit groups joined by colons, 8
		// characters; 99:99:99 passes here and is left for the device to refuse.
		String regExTime="\\d{2}\\x3a\\d{2}\\x3a\\d{2}";
		if (Wga3Tools.checkStringRegEx(zeit,regExTime)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setZeit - Invalid time syntax");
			}
		else
			{
				// The 9-byte buffer leaves one byte after the 8-character time, as setDatum does
				// for its date.
				byte[] par=new byte[9];
				Wga3Tools.stringToByteArrayAnsi(par,0,9,zeit);

				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0048,par);
				ParameterDataBlock answer = communicateWithBox(cmd);

				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setZeit - WGA3 detected invalid parameter value");				
			}
	}	
	
	
	
	
	
		
	public void setCfgPara(CfgPara par) throws Wga3Exception
	{
		// nr must be 0 to 329, so 330, the value of MAX_CFG_PARAMS, is the first number rejected.
		if (par.nr<0 || par.nr>=MAX_CFG_PARAMS)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setCfgPara - Invalid cfgParaNr");	

			}
		else if (par.wert.length()>40)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setCfgPara - Invalid value length > 40");				
			}
		else if (Wga3Tools.isValidAnsiString(par.wert)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setCfgPara - Invalid value with non ASCII-characters");	
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x004A,par.createSerializedData());
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setCfgPara - WGA3 detected invalid parameter value");				
			}
	}
	
	public void setHCLimit(int hcLimit) throws Wga3Exception
	{
		// hcLimit must fit in 16 bits: 70000 & 0xFFFF is 4464, which differs from 70000, so it is
		// rejected, while 65535 passes unchanged.
		if (hcLimit<0 || hcLimit!=(hcLimit&0xFFFF))
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setHCLimit - Invalid value for hcLimit");
			}
		else
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x004B,hcLimit);
				ParameterDataBlock answer = communicateWithBox(cmd);
					
				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setHCLimit - WGA3 detected invalid parameter value");
			}
	}	
	
	public void setDrucker(boolean active) throws Wga3Exception
	{
		// Encodes active as 1 and inactive as 0.
		int par=(active==true ? 1: 0);
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x004E,par);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		Ergebnis e=new Ergebnis(answer.data);
		if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrucker - WGA3 detected invalid parameter value");				
	}	

	/**
	 * A plain status read with no parameter; it returns the same Status type that bStartStop and
	 * spuelenKontroll return.
	 */
	public Status getStatus() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0060);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new Status(answer.data);
	}	
	
	/**
	 * Reads with code 0x0061; getDrehzahlParameter reads the same DrehPara type with code 0x0071.
	 */
	public DrehPara getDrehPara() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0061);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new DrehPara(answer.data);
	}
	
	public BPara getBPara() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0062);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new BPara(answer.data);
	}	
	
	public Meldungen meldungen(int kontroll) throws Wga3Exception
	{
		// The four-byte parameter holds kontroll as a word at offset 0 and a zero word at offset
		// 2; kontroll is not range-checked, so values wider than 16 bits go to wordToByteArray as
		// they are.
		byte[] par=new byte[4];
		
		Wga3Tools.wordToByteArray(par,0,kontroll);
		Wga3Tools.wordToByteArray(par,2,0x0000);
		
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0064,par);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new Meldungen(answer.data);
	}
	
	public int getKanalMode() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0065);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		// The mode is the word at offset 0 of the answer, returned without comparing it to
		// KANAL_MODE_2Kanal or KANAL_MODE_4Kanal.
		int mode=Wga3Tools.byteArrayToWord(answer.data,0);
		return mode;
	}
	
	public String getDatum() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0066);
		ParameterDataBlock answer = communicateWithBox(cmd);
												
		// Builds the string from every answer byte using the platform default charset, so any
		// trailing bytes the device sends stay in the result; getZeit decodes the same way.
		String result=new String(answer.data);
		
		return result;
	}
	
	public String getZeit() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0068);
		ParameterDataBlock answer = communicateWithBox(cmd);
												
		String result=new String(answer.data);
		
		return result;
	}
	
	public CfgPara getCfgPara(int cfgParaNr) throws Wga3Exception
	{
		// Accepts 0 to 329, as setCfgPara does.
		if (cfgParaNr<0 || cfgParaNr>=MAX_CFG_PARAMS)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"getCfgPara - Invalid cfgParaNr");	
			}
		else
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x006A,cfgParaNr);
				ParameterDataBlock answer = communicateWithBox(cmd);
														
				return new CfgPara(answer.data);				
			}
	}
	
	public int getHCLimit() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x006B);
		ParameterDataBlock answer = communicateWithBox(cmd);
					
		// Reads the first word of the answer, the counterpart of the 16-bit value that setHCLimit
		// sends.
		int ergebnis=Wga3Tools.byteArrayToWord(answer.data,0);
				
		return ergebnis;
	}
	
	public SoftwareVersion[] getSoftVersion(int teil) throws Wga3Exception
	{
		// Non-short-circuit & gives the same result as && here, because none of the comparisons
		// has side effects.
		if (teil!=SOFTVERSION_Messgeraetetreiber &
			teil!=SOFTVERSION_BenzinMessbanksoftware &
			teil!=SOFTVERSION_DieselMesskopfsoftware &
			teil!=SOFTVERSION_Anwendungssoftware)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"getSoftVersion - Invalid teil");
			}
		else 
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x006E,teil);
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				int dataLen=answer.data.length;			
				// Skips a two-byte header and counts whole 36-byte records: 74 bytes give
				// (74-2)/36 = 2 records, at offsets 2 and 38. Leftover bytes that do not fill a
				// record are ignored, and a 0- or 1-byte answer gives an empty array because
				// integer division truncates toward zero.
				int numResults=(dataLen-2)/36;
				
				SoftwareVersion result[]=new SoftwareVersion[numResults];
				
				int offset=2;
				
				for (int n=0;n<numResults;n++)
					{
						result[n]=new SoftwareVersion(answer.data,offset);				
						offset+=36;
					}
		
				return result;
			}
	}
	
	public boolean getDrucker() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x006F);
		ParameterDataBlock answer = communicateWithBox(cmd);
					
		int ergebnis=Wga3Tools.byteArrayToWord(answer.data,0);
			
		// Only 0 and 1 are accepted; any other word is reported as a malformed answer with
		// ERR_INVALID_ANSWER, not ERR_INVALID_PARAMETER.
		switch (ergebnis)
			{
				case 0: return false;
				case 1: return true;
				default: throw new Wga3Exception(Wga3Exception.ERR_INVALID_ANSWER,"getDrucker - invalid return value");
			}
	}		
	
	// Senden von Fehlermeldungen
	public void setFehler(Meldungen meld) throws Wga3Exception
	{
		// The limits are 10 characters for gruppe and 40 each for para1 and para2; each field's
		// length is tested before its characters, and the first failure stops the checks.
		if (meld.gruppe.length()>10)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid gruppe, length >10");
			}
		else if (Wga3Tools.isValidAnsiString(meld.gruppe)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid gruppe, non-ASCII characters");
			}
		else if (meld.para1.length()>40)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid para1, length >40");
			}
		else if (Wga3Tools.isValidAnsiString(meld.para1)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid para1, non-ASCII characters");
			}		
		else if (meld.para2.length()>40)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid para2, length >40");
			}
		else if (Wga3Tools.isValidAnsiString(meld.para2)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - Invalid para2, non-ASCII characters");
			}
		else
			{
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x00F0,meld.createSerializedData());
				ParameterDataBlock answer = communicateWithBox(cmd);
				
				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setFehler - WGA3 detected invalid parameter value");
			}
	}
	
	public void initBJustierung() throws Wga3Exception
	{		
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x00F2);
		ParameterDataBlock answer = communicateWithBox(cmd);
				
		Ergebnis e=new Ergebnis(answer.data);
		// Unlike the other setters, this message includes the device's nonzero return code.
		if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setJustierung - WGA3 detected an Error (returnCode:"+e.antwort+")");
	}

	public void setErrors() throws Wga3Exception
	{		
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x00FE);
		// The answer is ignored; only errors from communicateWithBox surface.
		communicateWithBox(cmd);
	}	
		
	public void setDrehzahlParameter(DrehPara params) throws Wga3Exception
	{
		// These are the same checks as setDrehPara except for erfassungSystem, which must be 0 to
		// 4 here, so erfassungSystem 6 passes setDrehPara but not this method, and 0 passes here
		// but not there.
		if (params.erfassungSystem<0 || params.erfassungSystem>4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for erfassungSystem (range 0..4)");
			}
		else if (params.arbeitsweise<1 || params.arbeitsweise>2)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for arbeitsweise (range 1..2)");
			}
		else if (params.zylinder<1 || params.zylinder>12)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for zylinder (range 1..12)");
			}
		else if ((params.faktor<1 || params.faktor>4) && params.faktor!=-2 && params.faktor!=-4)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehPara - Invalid value for faktor (range 1..4,-2,-4)");
			}
		else
			{
				byte[] par=params.createSerializedData();
					
				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0070,par);
				ParameterDataBlock answer = communicateWithBox(cmd);
				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setDrehzahlParameter - WGA3 detected invalid parameter value");
			}
	}
	
	public DrehPara getDrehzahlParameter() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0071);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new DrehPara(answer.data);
	}
	
	public Status rpmTempStartStop(boolean start) throws Wga3Exception
	{
		// Uses the same 1 and 2 encoding as bStartStop, sent with code 0x0072.
		int par=(start==true ? 1 : 2);
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0072,par);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		return new Status(answer.data);
	}			
	
	public BMesswerte getRpmTempMesswerte() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0073);
		ParameterDataBlock answer = communicateWithBox(cmd);
		
		// The answer is decoded as BMesswerte, the same type getBMesswerte returns.
		return new BMesswerte(answer.data);
	}				
	
	public String getLeaktestDate() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0074);
		ParameterDataBlock answer = communicateWithBox(cmd);
												
		// Decoded as in getDatum: every answer byte, with the default charset.
		String result=new String(answer.data);
		
		return result;
	}	
	
	public void setLeaktestDate(String datum) throws Wga3Exception
	{
		// Uses the same date shape check as setDatum, with the same 11-byte buffer.
		String regExDate="\\d{2}\\x2e\\d{2}\\x2e\\d{4}";
		if (Wga3Tools.checkStringRegEx(datum,regExDate)==false)
			{
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setLeaktestDate - Invalid date syntax");
			}
		else
			{
				byte[] par=new byte[11];
				Wga3Tools.stringToByteArrayAnsi(par,0,11,datum);

				ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0075,par);
				ParameterDataBlock answer = communicateWithBox(cmd);

				Ergebnis e=new Ergebnis(answer.data);
				if (e.antwort!=0) throw new Wga3Exception(Wga3Exception.ERR_INVALID_PARAMETER,"setLeaktestDate - WGA3 detected invalid parameter value");				
			}
	}	
	
	/**
	 * invalidateLeaktest and resetLeaktest both discard the answer, so only communication errors
	 * are reported.
	 */
	public void invalidateLeaktest() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0076);
		communicateWithBox(cmd);
	}	
	
	public void resetLeaktest() throws Wga3Exception
	{
		ParameterDataBlock cmd = new ParameterDataBlock(0xE1,0x0077);
		communicateWithBox(cmd);
	}	
}
