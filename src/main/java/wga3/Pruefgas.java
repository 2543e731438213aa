package wga3;

/**
 * Ergebnis Prüfgasjustierung
 */
public class Pruefgas implements Wga3Struct
{
    /**
     * Status
     */
    public int status;
    
    /**
     * CO in 1/1000 %
     */
    public int co;

    /**
     * CO2 in 1/100 %
     */
    public int co2;

    /**
     * O2 in 1/100 %
     */
    public int o2;

    /**
     * Propan in ppm
     */
    public int propan;

    /**
     * PEF Faktor in 1/1000
     */
    public int pef;

    
    /**
     * Druck in 1/10 Bar
     */
    public int druck;

    
    /**
     * SollDruck in 1/10 Bar
     */
    public int sollDruck;

    
    /**
     * Zeit in 0.1 Sekunden
     */
    public int zeit;
    
    /**
     * Schritte
     */
    public int step;
    
    
    /**
     * Erzeugt ein Prüfgas-Objekt
     * @param data Daten
     * @throws Wga3Exception Bei nicht korrektem Datenformat/Versionsinkompatibilität
     */
    public Pruefgas(byte[] data) throws Wga3Exception
    {
        // Exactly 20 bytes, as ten 16-bit fields at even offsets 0 to 18. status and zeit use
        // byteArrayToWord; the others use byteArrayToShort.
        if (data.length!=20) throw new Wga3Exception(Wga3Exception.ERR_INVALID_DATA_LENGTH,"Invalid data length for Pruefgas");            
        
        this.status     = Wga3Tools.byteArrayToWord(data,0);
        this.co         = Wga3Tools.byteArrayToShort(data,2);
        this.co2        = Wga3Tools.byteArrayToShort(data,4);
        this.o2         = Wga3Tools.byteArrayToShort(data,6);
        this.propan     = Wga3Tools.byteArrayToShort(data,8);
        this.pef        = Wga3Tools.byteArrayToShort(data,10);
        this.druck      = Wga3Tools.byteArrayToShort(data,12);
        this.sollDruck  = Wga3Tools.byteArrayToShort(data,14);
        this.zeit       = Wga3Tools.byteArrayToWord(data,16);
        this.step       = Wga3Tools.byteArrayToShort(data,18);
    }

    
    /**
     * CO-Wert
     * @return Wert in Prozent
     */
    public double getCO()
    {
        // co is in 1/1000 %, so 1234 gives 1.234 %.
        return(co/1000.0);
    }

    /**
     * CO2-Wert
     * @return Wert in Prozent
     */
    public double getCO2()
    {
        // co2 is in 1/100 %, so 1450 gives 14.5 %.
        return(co2/100.0);
    }
    
    /**
     * HC-Wert
     * @return Wert in ppm
     */
    public double getHC()
    {
        // propan is already in ppm, so it is returned unscaled.
        return(propan);
    }

    
    /**
     * Druck
     * @return Wert in bar
     */
    public double getDruck()
    {
        // Pressure is in 1/10 bar, so 25 gives 2.5 bar. getSollDruck scales the same way.
        return(druck/10.0);
    }
    
    /**
     * SollDruck
     * @return Wert in bar
     */
    public double getSollDruck()
    {
        return(sollDruck/10.0);
    }
    
    
    /**
     * PEF-Wert
     * @return Wert
     */
    public double getPEF()
    {
        // pef is in 1/1000, so 525 gives 0.525.
        return(pef/1000.0);
    }
    
    
    /**
     * Erstellt die Daten für einen Log-Eintrag
     * @return Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();

        sb.append("Pruefgas:\n");
        sb.append("  status: "+status+"\n");
        DetailsPruefgasJustierungStatus ds=new DetailsPruefgasJustierungStatus(status);
        sb.append(ds.createLogData()+"\n");
        // The log shows the raw integers, not the scaled getter values.
        sb.append("  co: "+co+"\n");
        sb.append("  co2: "+co2+"\n");
        sb.append("  o2: "+o2+"\n");
        sb.append("  propan: "+propan+"\n");
        sb.append("  pef: "+pef+"\n");
        sb.append("  druck: "+druck+"\n");
        sb.append("  sollDruck: "+sollDruck+"\n");
        sb.append("  zeit: "+zeit+"\n");
        sb.append("  step: "+step+"\n");
        return(new String(sb));
        
    }
}
