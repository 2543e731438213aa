package wga3;

/**
 * Antwort auf Request = Erfolgreich/Nicht erfolgreich
 */
public class Ergebnis implements Wga3Struct
{
    /**
     * Anwort
     */
    public int antwort;    

    /**
     * Konstruktoer um Objekt aus Daten zu erzeugen
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public Ergebnis(byte[] data) throws Wga3Exception
    {
        super();
        // A reply is exactly one 16-bit word, and any other length fails with code 11. The antwort
        // values are not interpreted here.
        if (data.length!=2) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for Ergebnis");            
        this.antwort = Wga3Tools.byteArrayToWord(data,0);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("Ergebnis:\n");
        sb.append("  antwort: "+antwort+"\n");
        return(new String(sb));
    }

}
