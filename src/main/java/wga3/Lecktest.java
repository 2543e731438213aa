package wga3;

/**
 * Ergebnis des Lecktests
 */
public class Lecktest implements Wga3Struct
{
    /**
     * Status
     */
    public int status;
    
    /**
     * Zeit bis Druckaufbau
     */
    public int zeitDruckAufbau;
    
    /**
     * Zeit bis Druck gehalten wurde
     */
    public int zeitDruckHalten;
    
    /**
     * Erzeugt ein Lecktest-Objekt
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public Lecktest(byte[] data) throws Wga3Exception
    {
        // Exactly 10 bytes; status and the two times are the 16-bit words at offsets 0, 2 and 4.
        if (data.length!=10) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for Lecktest");            
        this.status = Wga3Tools.byteArrayToWord(data,0);
        this.zeitDruckAufbau = Wga3Tools.byteArrayToWord(data,2);
        this.zeitDruckHalten = Wga3Tools.byteArrayToWord(data,4);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("Lecktest:\n");
        sb.append("  status: "+status+"\n");
        // The status word is split into flags only for the log, and the object keeps the raw
        // value.
        DetailsLecktestStatus ds=new DetailsLecktestStatus(status);
        sb.append(ds.createLogData()+"\n");
        sb.append("  zeitDruckAufbau: "+zeitDruckAufbau+"\n");
        sb.append("  zeitDruckHalten: "+zeitDruckHalten+"\n");
        return(new String(sb));
    }

}
