package wga3;

/**
 * Enhält Details des Justierungs-Status
 */
public class DetailsPruefgasJustierungStatus implements Wga3Struct
{
    // ORIGINALSTATUS
    protected final int status;
    
    /**
     * Wird angezeigt, wenn Prüfgasjustierung läuft
     */
    public final boolean pruefgasJustierungLaeuft;
    

    /**
     * Wird angezeigt, wenn Prüfgasjustierung abgebrochen wurde
     */
    public final boolean pruefgasJustierungAbgebrochen;

    /**
     * Wird angezeigt, wenn Prüfgasjustierung OK ist
     */
    public final boolean pruefgasJustierungOk;

    /**
     * Beim letzten Prüfgasjustierungsversuch trat eine falsche Prüfgasmessung auf
     */
    public final boolean pruefgasJustierungErrorGaswerte;

    /**
     * Beim letzten Prüfgasjustierungsversuch trat ein Timeout oder Benutzerabbruch auf
     */
    public final boolean pruefgasJustierungError;

    /**
     * Wird angezeigt, wenn Gasströmung OK ist
     */
    public final boolean gasStroemungOk;

    /**
     * Wird angezeigt, wenn Gasströmung zu klein ist
     */
    public final boolean gasStroemungZuKlein;

    /**
     * Wird angezeigt, wenn Gasströmung zu groß ist
     */
    public final boolean gasStroemungZuGross;

    /**
     * Wird angezeigt, wenn warte auf Anschluss des Prüfgases
     */
    public final boolean wartePruefgasAnschliessen;

    /**
     * Wird angezeigt, wenn warte auf Abnahme des Prüfgases
     */
    public final boolean wartePruefgasSchliessen;

    /**
     * Wird angezeigt, wenn Lecktest erfordeerlich ist
     */
    public final boolean lecktestErforderlich;

    
    /**
     * Wird angezeigt, wenn Leckestest läuft
     */
    public final boolean lecktestLaeuft;

    /**
     * Wird angezeigt, wenn Lecktest nicht OK ist
     */
    public final boolean lecktestNichtOk;

    /**
     * Wird angezeigt, wenn Nullgasjustierung erforderlich ist
     */
    public final boolean nullgasJustierungErforderlich;

    
    /**
     * Wird angezeigt, wenn Nullgasjustierung läuft
     */
    public final boolean nullgasJustierungLaeuft;

    /**
     * Wird angezeigt, wenn Nullgasjustierung nicht OK ist
     */
    public final boolean nullgasJustierungNichtOk;
    
    /**
     * Erstellt ein DetailsPruefgasJustierungStatus-Objekt
     * @param status Originalstatus
     */
    public DetailsPruefgasJustierungStatus(int status)
    {
        // The raw status is kept next to the flags. Every field is final, so the object cannot
        // change once built.
        this.status = status;
        
        // Bit positions 0 to 15 each map to exactly one flag, so the whole 16-bit status word is
        // decoded. Nothing makes the flags exclusive: gasStroemungOk, gasStroemungZuKlein and
        // gasStroemungZuGross are separate bits and may be set together, so each must be tested on
        // its own.
        this.pruefgasJustierungLaeuft          = Wga3Tools.getBit(status,0);
        this.pruefgasJustierungAbgebrochen     = Wga3Tools.getBit(status,1);
        this.pruefgasJustierungOk              = Wga3Tools.getBit(status,2);
        this.pruefgasJustierungErrorGaswerte   = Wga3Tools.getBit(status,3);
        this.pruefgasJustierungError           = Wga3Tools.getBit(status,4);
        this.gasStroemungOk                    = Wga3Tools.getBit(status,5);
        this.gasStroemungZuKlein               = Wga3Tools.getBit(status,6);
        this.gasStroemungZuGross               = Wga3Tools.getBit(status,7);
        this.wartePruefgasAnschliessen         = Wga3Tools.getBit(status,8);
        this.wartePruefgasSchliessen           = Wga3Tools.getBit(status,9);
        this.lecktestErforderlich              = Wga3Tools.getBit(status,10);
        this.lecktestLaeuft                    = Wga3Tools.getBit(status,11);
        this.lecktestNichtOk                   = Wga3Tools.getBit(status,12);
        // Bits 13 to 15 describe zero-gas adjustment within this status word. They are not the
        // same positions as in DetailsNullgasStatus, which decodes a different status word.
        this.nullgasJustierungErforderlich     = Wga3Tools.getBit(status,13);
        this.nullgasJustierungLaeuft           = Wga3Tools.getBit(status,14);
        this.nullgasJustierungNichtOk          = Wga3Tools.getBit(status,15);
    }
    
    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        // This gives one indented line per flag in bit order 0 to 15. The indentation nests it
        // under the status line that Pruefgas.createLogData writes first.
        StringBuffer sb=new StringBuffer();

        sb.append("    pruefgasJustierungLaeuft: "+pruefgasJustierungLaeuft+"\n");
        sb.append("    pruefgasJustierungAbgebrochen: "+pruefgasJustierungAbgebrochen+"\n");
        sb.append("    pruefgasJustierungOk: "+pruefgasJustierungOk+"\n");
        sb.append("    pruefgasJustierungErrorGaswerte: "+pruefgasJustierungErrorGaswerte+"\n");
        sb.append("    pruefgasJustierungError: "+pruefgasJustierungError+"\n");
        sb.append("    gasStroemungOk: "+gasStroemungOk+"\n");
        sb.append("    gasStroemungZuKlein: "+gasStroemungZuKlein+"\n");
        sb.append("    gasStroemungZuGross: "+gasStroemungZuGross+"\n");
        sb.append("    wartePruefgasAnschliessen: "+wartePruefgasAnschliessen+"\n");
        sb.append("    wartePruefgasSchliessen: "+wartePruefgasSchliessen+"\n");
        sb.append("    lecktestErforderlich: "+lecktestErforderlich+"\n");
        sb.append("    lecktestLaeuft: "+lecktestLaeuft+"\n");
        sb.append("    lecktestNichtOk: "+lecktestNichtOk+"\n");
        sb.append("    nullgasJustierungErforderlich: "+nullgasJustierungErforderlich+"\n");
        sb.append("    nullgasJustierungLaeuft: "+nullgasJustierungLaeuft+"\n");
        sb.append("    nullgasJustierungNichtOk: "+nullgasJustierungNichtOk+"\n");
        
        return(new String(sb));
    }

}
