package wga3;

/**
 * Ergebnis Nullgas-Justierung
 */
public class NullJustierung implements Wga3Struct
{
    /**
     * Status
     */
    public int status;
    
    /**
     * Zeit in 0.1 Sekunden
     */
    public int zeit;
    
    /**
     * Erzeugt ein NullJustierung-Objekt
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public NullJustierung(byte[] data) throws Wga3Exception
    {
        // Exactly 8 bytes; status and zeit are the words at offsets 0 and 2.
        if (data.length!=8) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for NullJustierung");            
        this.status = Wga3Tools.byteArrayToWord(data,0);
        this.zeit = Wga3Tools.byteArrayToWord(data,2);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("NullJustierung: ");
        sb.append("  status: "+status);
        // DetailsNullgasStatus decodes the status, so only bits 0, 1, 4, 5 and 6 appear in the
        // log.
        DetailsNullgasStatus ds=new DetailsNullgasStatus(status);
        sb.append(ds.createLogData());
        sb.append("  zeit: "+zeit+"\n");
        return(new String(sb));
    }

}
