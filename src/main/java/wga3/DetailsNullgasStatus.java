package wga3;

/**
 * Enhält Details des Nullgas-Justierungs-Status
 */
public class DetailsNullgasStatus implements Wga3Struct
{
    // ORIGINALSTATUS
    protected final int status;
    
    /**
     * Wird angezeigt, wenn Nullgas-Kalibrierung läuft
     */
    public final boolean nullgasKallibrationLaeuft;
    
    /**
     * Wird angezeigt, wenn Nullgas-Kalibrierung abgebrochen wurde
     */
    public final boolean nullgasKallibrationAbgebrochen;

    /**
     * Wird angezeigt, wenn Nullgas-Kalibrierung OK ist
     */
    public final boolean nullgasKallibrationOk;

    /**
     * Beim letzten Nullgas Kalibrierungsversuch trat der Fehler 1 auf
     */
    public final boolean nullgasKallibrationError1;

    /**
     * Beim letzten Nullgas Kalibrierungsversuch trat der Fehler 2 auf
     */
    public final boolean nullgasKallibrationError2;

    
    /**
     * Erstellt ein DetailsNullgasStatus-Objekt
     * @param status Originalstatus
     */
    public DetailsNullgasStatus(int status)
    {
        // The raw word is kept beside the decoded flags. All fields are final, so the object never
        // changes after construction.
        this.status = status;
        
        // Only bit positions 0, 1, 4, 5 and 6 are decoded; bits 2, 3 and everything above 6 are
        // ignored. The flags are independent, so several may be true at once.
        this.nullgasKallibrationLaeuft          = Wga3Tools.getBit(status,0);
        this.nullgasKallibrationAbgebrochen     = Wga3Tools.getBit(status,1);
        this.nullgasKallibrationOk              = Wga3Tools.getBit(status,4);
        this.nullgasKallibrationError1          = Wga3Tools.getBit(status,5);
        this.nullgasKallibrationError2          = Wga3Tools.getBit(status,6);
    }

    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("    nullgasKallibrationLaeuft: "+nullgasKallibrationLaeuft+"\n");
        sb.append("    nullgasKallibrationAbgebrochen: "+nullgasKallibrationAbgebrochen+"\n");
        sb.append("    nullgasKallibrationOk: "+nullgasKallibrationOk+"\n");
        sb.append("    nullgasKallibrationError1: "+nullgasKallibrationError1+"\n");
        sb.append("    nullgasKallibrationError2: "+nullgasKallibrationError2+"\n");
        return(new String(sb));
    }

}
