/*
 * Splits a login string into seven text fields in a fixed order. The no-argument constructor
 * instead starts every field as an empty string.
 */
package wga3;

import java.util.StringTokenizer;

/**
 * Mit dieser Klasse wird ein String mit den Anmeldedaten geparst.
 */
public class ClientAnmeldeDaten
{

	public String geraeteNr;
	public String releaseVersion;
	public String dienst;
	public String geraeteName;
	public String hardwareVersion;
	public String programmVersion;
	public String sprachKuerzel;
	
	public ClientAnmeldeDaten()
	{
		geraeteNr = "";
		releaseVersion = "";
		dienst = "";
		geraeteName = "";
		hardwareVersion = "";
		programmVersion = "";
		sprachKuerzel = "";
	}
	
	// Felder sind durch "|" getrennt
	public ClientAnmeldeDaten(String anmeldeString)
	{
		// StringTokenizer skips empty fields, so two adjacent separators shift every later value.
		// Fewer than seven tokens throw NoSuchElementException, and extra tokens are ignored.
		StringTokenizer st = new StringTokenizer(anmeldeString, "|");
		geraeteNr = st.nextToken();
		releaseVersion = st.nextToken();
		dienst = st.nextToken();
		geraeteName = st.nextToken();
		hardwareVersion = st.nextToken();
		programmVersion = st.nextToken();
		sprachKuerzel = st.nextToken();
	}
	
}
