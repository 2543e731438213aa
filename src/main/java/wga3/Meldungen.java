package wga3;

/**
 * Fehlermeldungen
 */
public class Meldungen implements Wga3Struct
{
    /**
     * Fehler-Nummer
     */
    public int mNr;
    

    /**
     * Fehler-Gruppe
     */
    public String gruppe;

    /**
     * Parameter 1
     */
    public String para1;

    /**
     * Parameter 2
     */
    public String para2;
    
    /**
     * Erzeugt eine Fehlermeldung-Objekt
     * @param mNr Fehlermeldungsnummer
     * @param gruppe Gruppe 
     * @param para1 Parameter 1
     * @param para2 Parameter 2
     */
    public Meldungen(int mNr, String gruppe, String para1, String para2)
    {
        this.mNr     = mNr;
        this.gruppe  = gruppe;
        this.para1   = para1;
        this.para2   = para2;
    }

    
    /**
     * Erzeugt ein Fehlermeldungs-Objekt
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public Meldungen(byte[] data) throws Wga3Exception
    {
        super();
        // Fixed 92-byte layout: the mNr word at 0, gruppe as 10 bytes at 2, para1 as 40 bytes at
        // 12 and para2 as 40 bytes at 52, since 2+10+40+40 = 92.
        if (data.length!=92) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for Meldungen");            
        int p=0;
        this.mNr     = Wga3Tools.byteArrayToWord(data,p);p+=2;
        // The strings sit in fixed-width slots, so the slot widths, not the text lengths, advance
        // p.
        this.gruppe  = Wga3Tools.byteArrayToStringAnsi(data,p,10); p+=10;
        this.para1   = Wga3Tools.byteArrayToStringAnsi(data,p,40); p+=40;
        this.para2   = Wga3Tools.byteArrayToStringAnsi(data,p,40); p+=40;
    }

    /**
     * Erstellt die Daten für dieses Objekt, damit man sie auf die Schnittstelle geben kann
     * @return Daten
     */
    public byte[] createSerializedData()
    {
        byte[] result=new byte[92];
        Wga3Tools.fillByteArray(result,0,result.length,(byte)0);

        int p=0;
        // The offsets and widths must match the byte-array constructor exactly, so a message
        // survives a round trip.
        Wga3Tools.wordToByteArray(result,p,mNr);p+=2;
        Wga3Tools.stringToByteArrayAnsi(result,p,10,gruppe);p+=10;
        Wga3Tools.stringToByteArrayAnsi(result,p,40,para1);p+=40;
        Wga3Tools.stringToByteArrayAnsi(result,p,40,para2);p+=40;

        return(result);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("Meldung:\n");
        sb.append("  mNr: "+mNr+"\n");
        sb.append("  gruppe: "+gruppe+"\n");
        sb.append("  para1: "+para1+"\n");
        sb.append("  para2: "+para2+"\n");
        return(new String(sb));
    }

}
