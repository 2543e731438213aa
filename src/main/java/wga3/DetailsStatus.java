package wga3;

/**
 * Enhält Details des Messwerte-Status
 */
public class DetailsStatus implements Wga3Struct
{
    // ORIGINALSTATUS
    protected final int status;
    
    /**
     * Fehler vorhanden (Doppelt/feheler/überlauf)
     */
    public final boolean fehlerVorhanden;
    

    /**
     * T/D/n-Messung läuft
     */
    public final boolean rpmTempRunning;

    /**
     * Lambda/Lambdamin/HC/HCmax/Pmax/NO/Justierung läuft
     */
    public final boolean spanGasRunning;

    
    /**
     * Werte bleiben auf dem letzten Wert stehen
     */
    public final boolean freezed;

    
    /**
     * Erstellt ein DetailsStatus-Objekt
     * @param status Original-Status
     */
    public DetailsStatus(int status)
    {
        this.status = status;
        
        // Only bit positions 0 to 3 are decoded, and higher bits are ignored. The flags are
        // independent and may be set together.
        this.fehlerVorhanden        = Wga3Tools.getBit(status,0);
        this.rpmTempRunning         = Wga3Tools.getBit(status,1);
        this.spanGasRunning         = Wga3Tools.getBit(status,2);
        this.freezed                = Wga3Tools.getBit(status,3);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        // The later labels are padded to the length of fehlerVorhanden so the values line up.
        sb.append("    fehlerVorhanden: "+fehlerVorhanden+"\n");
        sb.append("    rpmTempRunning : "+rpmTempRunning+"\n");
        sb.append("    spanGasRunning : "+spanGasRunning+"\n");
        sb.append("    freezed        : "+freezed+"\n");
        return(new String(sb));
    }

}
