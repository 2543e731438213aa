package wga3;

/**
 * Ein Parameterdatenblock ist eine Folge von themenbereichsbezogenen Einzelnachrichten
 */
public class ParameterDataBlock 
{
    /**
     * Hauptbefehl
     */
    public int command;

    /**
     * Unterbefhel
     */
    public int subCommand;
    
    /**
     * Daten
     */
    public byte[] data;

    /**
     * Liefert kompletten Datenblock, Datenbytes = subCommand plus data
     */
    public byte[] getCompleteData()
    {
        // This is the inverse of the (int, byte[]) constructor, with subCommand first, so 3 data
        // bytes yield 4.
        byte[] result=new byte[1+data.length];
        result[0]=(byte)subCommand;
        System.arraycopy(data,0,result,1,data.length);
        return(result);
    }

    /**
     * Erstellt einen Byte-Block mit allen Bytes zum Senden an WGA-Box
     * @return Byte-Block (STX, Länge, Befehl, Unterbefehl, Daten, Prüfsumme, ETX)
     * @throws Wga3Exception Bei Fehlern
     */
    public byte[] writeToBoxStream() throws Wga3Exception
    {
        // The frame adds 7 bytes: STX, two length bytes, command, subCommand, checksum and ETX.
        // The length field counts subCommand plus data, so 3 data bytes give anzDatenbytes 4 and a
        // frame of 10.
        int len=7+data.length;
        int anzDatenbytes=1+data.length;
        byte[] result=new byte[len];
        int p=0;
        
        result[p++]=2;
        // The length is little-endian, low byte first, and only its low 16 bits are sent.
        result[p++]=(byte)(anzDatenbytes&0xff);
        result[p++]=(byte)((anzDatenbytes>>8)&0xff);
        result[p++]=(byte)command;
        result[p++]=(byte)subCommand;
        
        for (int n=0;n<data.length;n++)
            result[p++]=data[n];
        
        int checkSum=0;
        // The checksum covers index 1 to len-3, from the length bytes through the last data byte.
        // Signed bytes are summed here, but the low 8 bits equal those of the unsigned sum in
        // readFromBoxStream.
        for (int n=1;n<len-2;n++)
            checkSum+=result[n];

        result[p++]=(byte)(checkSum&0xff);
        result[p++]=3;

        return(result);
    }

    
    /**
     * Liest Daten aus der WGA3-Box
     * @param dat Rohdaten
     * @throws Wga3Exception Bei nicht korrektem Daten-Format
     */
    public void readFromBoxStream(byte[] dat) throws Wga3Exception
    {
        int len=dat.length-7;
        if (len<0) throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT,"Byte count not correct, not enough bytes");
        
        int p=0;
        if (dat[p++]!=2) throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT,"Leading STX (chr 2) not found in data block");
        
        int anzLB=dat[p++]&0xff;
        int anzHB=dat[p++]&0xff;
        int anzDatenbytes=anzLB+256*anzHB;

        // The length field must match the array length, so surplus or missing bytes are rejected.
        if (anzDatenbytes!=len+1) throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT,"Invalid value for data length");
        
        // command and subCommand are set before the checksum and ETX checks, so a failed read
        // leaves this object partly overwritten.
        command=dat[p++]&0xff;
        subCommand=dat[p++]&0xff;
        
        data=new byte[len];
        for (int n=0;n<len;n++)
            data[n]=dat[p++];
        
        int cs=dat[p++]&0xff;
        
        int checkSum=0;
        for (int n=1;n<dat.length-2;n++)
            checkSum+=dat[n]&0xff;
        
        if (cs!=(checkSum&0xff)) throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT,"Checksum invalid");

        if (dat[p++]!=3) throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT,"Trailing ETX (chr 3) not found in data block");
    }
    
    /**
     * Erzeugt ein ParameterDaten-Objekt aus den mitgelieferten Daten
     * @param command Hauptkommando
     * @param data Rohdaten
     */
    public ParameterDataBlock(int command,byte[] data)
    {
        this.command=command;
        // Empty input gives subCommand 0, and a single byte gives empty data, never null.
        if (data.length>=1)
        {
            this.subCommand=data[0]&0xff;
        }
        else
            this.subCommand=0;
        
        if (data.length>=2)
        {
            this.data=new byte[data.length-1];
            System.arraycopy(data,1,this.data,0,data.length-1);
        }
        else
            this.data=new byte[0];   
    }

    
    /**
     * Erstellt ein ParameterDatenblock-Objekt
     * @param command Hauptbefehl
     * @param subCommand Subbefehl
     */
    public ParameterDataBlock(int command, int subCommand)
    {
        this.command=command;
        this.subCommand=subCommand;
        this.data=new byte[0];
    }

    
    /**
     * Erstellt ein ParameterDatenblock-Objekt
     * @param command Hauptbefehl
     * @param subCommand Subbefehl
     * @param wordParam1 Optionaler Parameter (Word)
     */
    public ParameterDataBlock(int command, int subCommand, int wordParam1)
    {
        this.command=command;
        this.subCommand=subCommand;
        this.data=new byte[2];
        // Little-endian, and only the low 16 bits survive: 0x1234 becomes 0x34, 0x12.
        this.data[0]=(byte)(wordParam1&0xff);
        this.data[1]=(byte)((wordParam1>>8)&0xff);
    }
    
    /**
     * Erstellt ein ParameterDatenblock-Objekt
     * @param command Hauptbefehl
     * @param subCommand Subbefehl
     * @param data Weitere Rohdaten
     */
    public ParameterDataBlock(int command, int subCommand, byte[] data)
    {
        this.command=command;
        this.subCommand=subCommand;
        // The data is copied, so later changes to the caller's array do not reach this block.
        this.data=new byte[data.length];
        System.arraycopy(data,0,this.data,0,data.length);
    }
    
    /**
     * Erstellt die Daten für eine Logdatei
     * @return Die Daten
     */
    public String createLogData()
    {
        StringBuffer sb=new StringBuffer();
        
        sb.append("command: "+command+"\n");
        sb.append("subCommand: "+subCommand+"\n");

        sb.append("data["+data.length+"]:");
        for (int n=0;n<data.length;n++)
            sb.append(" "+(data[n]&0xff));
        sb.append("\n");

        sb.append("ascii:");
        for (int n=0;n<data.length;n++)
        {
            char c=(char)(data[n]&0xff);
            if (c>=' ')
                sb.append(" "+c);
            else
                sb.append(" ["+(data[n]&0xff)+"]");
        }
        sb.append("\n");

        return(new String(sb));
    }
    
}
