package wga3;

/**
 * Dreh-Parameter
 */
public class DrehPara implements Wga3Struct
{
    /**
     * Erfassungssystem: kein
     */
    public static final int QUELLE_None=0;
    
    /**
     * Erfassungssystem: Triggerzange
     */
    public static final int QUELLE_Triggerzange=1;
    
    /**
     * Erfassungssystem: Klemmgeber
     */
    public static final int QUELLE_Klemmgeber=2;
    
    /**
     * Erfassungssystem: T/D/n DC Geber
     */
    public static final int QUELLE_TdTn_DC=3;

    /**
     * Erfassungssystem: T/D/n AC Geber
     */
    public static final int QUELLE_TdTn_Ac=4;

    /**
     * Arbeitsweise: 2-Takt
     */
    public static final int ARBEITSWEISE_Zweitakt=1;
    
    /**
     * Arbeitsweise: 4-Takt
     */
    public static final int ARBEITSWEISE_Viertakt=2;

    /**
     * Erfassungsfaktor: 1
     */
    public static final int FAKTOR_1=1;
    
    /**
     * Erfassungsfaktor: 2
     */
    public static final int FAKTOR_2=2;

    /**
     * Erfassungsfaktor: 3
     */
    public static final int FAKTOR_3=3;
    
    /**
     * Erfassungsfaktor: 4
     */
    public static final int FAKTOR_4=4;
    
    /**
     * Erfassungsfaktor: 1/2 (geteilt durch 2)
     */
    public static final int FAKTOR_Half=-2;

    /**
     * Erfassungsfaktor: 1/4 (geteilt durch 4)
     */
    public static final int FAKTOR_Quarter=-4;
    
    
    
    /**
     * Erfassungssystem (QUELLE_None, QUELLE_Triggerzange, QUELLE_Klemmgeber, QUELLE_TdTn_DC, QUELLE_TdTn_Ac)
     */
    public int erfassungSystem;
    
    /**
     * Arbeitsweise (1=2-Takt, 2=4-Takt)
     */
    public int arbeitsweise;
    
    /**
     * Anzahl der Zylinder
     */
    public int zylinder;
    
    /**
     * Faktor (1,2,3,4 bzw. -2 für 1/2 und -4 für 1/4)
     */
    public int faktor;
    
    
    /**
     * Erzeugt ein DrehPara-Struct
     * @param erfassungSystem Erfassungssystem
     * @param arbeitsweise Arbeitsweise
     * @param zylinder Anzahl der Zylinder
     * @param faktor Faktor
     */
    public DrehPara(int erfassungSystem, int arbeitsweise, int zylinder, int faktor)
    {
        // There is no range check: any int is stored, and the QUELLE_, ARBEITSWEISE_ and FAKTOR_
        // constants are not enforced.
        this.erfassungSystem = erfassungSystem;
        this.arbeitsweise = arbeitsweise;
        this.zylinder = zylinder;
        this.faktor = faktor;
    }

    /**
     * Konstruktoer um Objekt aus Daten zu erzeugen
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public DrehPara(byte[] data) throws Wga3Exception
    {
        // Exactly 8 bytes, as four 16-bit words, are expected. Any other length fails with code 11
        // before anything is read.
        if (data.length!=8) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for DrehPara");            

        int p=0;
        // The field order erfassungSystem, arbeitsweise, zylinder, faktor at offsets 0, 2, 4 and 6
        // must match createSerializedData exactly, or a round trip swaps values.
        this.erfassungSystem = Wga3Tools.byteArrayToWord(data,p); p+=2;
        this.arbeitsweise = Wga3Tools.byteArrayToWord(data,p); p+=2;
        this.zylinder = Wga3Tools.byteArrayToWord(data,p); p+=2;
        this.faktor = Wga3Tools.byteArrayToShort(data,p); p+=2;
    }

    /**
     * Erstellt die Daten für dieses Objekt, damit man sie auf die Schnittstelle geben kann
     * @return Daten
     */
    public byte[] createSerializedData()
    {
        // All 8 bytes are filled, so the result always passes the length check of the byte-array
        // constructor. faktor may be negative, since FAKTOR_Half is -2, and it goes through the
        // same word conversion as the other fields.
        byte[] result=new byte[8];

        int p=0;
        Wga3Tools.wordToByteArray(result,p,erfassungSystem); p+=2;
        Wga3Tools.wordToByteArray(result,p,arbeitsweise); p+=2;
        Wga3Tools.wordToByteArray(result,p,zylinder); p+=2;
        Wga3Tools.wordToByteArray(result,p,faktor); p+=2;
        
        return(result);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("DrehPara:\n");
        sb.append("  erfassungSystem: "+erfassungSystem+"\n");
        sb.append("  arbeitsweise: "+arbeitsweise+"\n");
        sb.append("  zylinder: "+zylinder+"\n");
        sb.append("  faktor: "+faktor+"\n");
        return(new String(sb));
    }
}
