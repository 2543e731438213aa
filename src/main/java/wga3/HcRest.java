package wga3;

/**
 * Messwerte HC-Rückstand
 */
public class HcRest implements Wga3Struct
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
     * HC-Rückstand in ppm
     */
    public int hc;
    
    /**
     * Erzeugt ein HcRest-Objekt
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public HcRest(byte[] data) throws Wga3Exception
    {
        // Exactly 8 bytes; status, zeit and hc are the words at offsets 0, 2 and 4.
        if (data.length!=8) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for HcRest");            

        int p=0;
        this.status = Wga3Tools.byteArrayToWord(data,p); p+=2;
        this.zeit = Wga3Tools.byteArrayToWord(data,p); p+=2;
        this.hc = Wga3Tools.byteArrayToWord(data,p); p+=2;
        // 0xffff is replaced by Integer.MIN_VALUE as a no-value marker, so callers must test for
        // it before using hc as ppm.
        if (this.hc==0xffff)
            this.hc=Integer.MIN_VALUE;
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("HcRest:\n");
        sb.append("  status: "+status+"\n");
        DetailsHcRueckstandStatus ds=new DetailsHcRueckstandStatus(status);
        sb.append(ds.createLogData()+"\n");
        sb.append("  zeit: "+zeit+"\n");
        sb.append("  hc: "+hc+"\n");
        return(new String(sb));
    }

}
