/*
 * Decodes the reply to a read-version command into version, status, chip and config-byte fields
 * and renders them as text. readFromAnswer fills every field from fixed offsets 6 to 23 of the
 * reply. formatDeviceInfo then builds nine labelled lines from the per-field format methods, which
 * share the static helpers formatVersion, formHex2 and formatConfigByte. Fields keep their default
 * of 0 until readFromAnswer runs.
 */
package wow.hardware.dtb;

/**
 * Das Ergebnis der Kommunikation mit dem Loader.
 */
public class SystemInfo
{
    /**
     * Once readFromAnswer has run, each field holds one unsigned reply byte, 0 to 255.
     */
    public int statusBootloader = 0;
    public int hardwareRevisionMajor = 0;
    public int hardwareRevisionMinor = 0;
    public int bootloaderVersionMajor = 0;
    public int bootloaderVersionMinor = 0;
    public int applicationVersionMajor = 0;
    public int applicationVersionMinor = 0;
    public int statusFlash = 0;
    public int picFamily = 0;
    public int picType = 0;
    public int picRevisionMajor = 0;
    public int picRevisionMinor = 0;
    public int configByte3Hi = 0;
    public int configByte3Lo = 0;
    public int configByte2Hi = 0;
    public int configByte2Lo = 0;
    public int configByte1Hi = 0;
    public int configByte1Lo = 0;

    /**
     * Liest die Daten aus der Antwort auf ein ReadVersion- Kommando.
     */
    public void readFromAnswer( byte[] answer )
    {
        // The reply must hold at least 24 bytes, else the reads past its end throw; masking turns
        // signed bytes into 0..255, so byte 0xC8 becomes 200.
        this.statusBootloader = answer[ 6 ] & 0xFF;
        this.hardwareRevisionMajor = answer[ 7 ] & 0xFF;
        this.hardwareRevisionMinor = answer[ 8 ] & 0xFF;
        this.bootloaderVersionMajor = answer[ 9 ] & 0xFF;
        this.bootloaderVersionMinor = answer[ 10 ] & 0xFF;
        this.applicationVersionMajor = answer[ 11 ] & 0xFF;
        this.applicationVersionMinor = answer[ 12 ] & 0xFF;
        this.statusFlash = answer[ 13 ] & 0xFF;
        this.picFamily = answer[ 14 ] & 0xFF;
        this.picType = answer[ 15 ] & 0xFF;
        this.picRevisionMajor = answer[ 16 ] & 0xFF;
        this.picRevisionMinor = answer[ 17 ] & 0xFF;
        this.configByte3Hi = answer[ 18 ] & 0xFF;
        this.configByte3Lo = answer[ 19 ] & 0xFF;
        this.configByte2Hi = answer[ 20 ] & 0xFF;
        this.configByte2Lo = answer[ 21 ] & 0xFF;
        this.configByte1Hi = answer[ 22 ] & 0xFF;
        this.configByte1Lo = answer[ 23 ] & 0xFF;
    }
    
    /**
     * Formatiert alle Gerätedaten.
     * @return Eine Liste aller Geräteinformationen (ein String pro Zeile)
     */
    public String[] formatDeviceInfo()
    {
        // Labels are padded to 21 characters so every value starts in the same column.
        String[] result = new String[9];
        result[0] = "Status Bootloader:   "+ this.formatStatusBootloader();
        result[1] = "HW-Revision:         "+ this.formatHardwareRevision();
        result[2] = "Bootloader-Version:  "+ this.formatBootloaderVersion();
        result[3] = "Applikation-Version: "+ this.formatApplicationVersion();
        result[4] = "Status Flash:        "+ this.formatStatusFlash();
        result[5] = "PIC-Version:         "+ this.formatPicVersion();
        result[6] = "ConfigByte 3:        "+ this.formatConfigByte3();
        result[7] = "ConfigByte 2:        "+ this.formatConfigByte2();
        result[8] = "ConfigByte 1:        "+ this.formatConfigByte1();
        return result;
    }
    
    // ----------------------------------------------------
    // Dekodieren der einzelnen werte ---------------------    
    // ----------------------------------------------------
    
    
    /**
     * Liefert die Hardware-Version
     */
    public String formatHardwareRevision()
    {
        // The byte casts keep only the low 8 bits, and formatVersion masks them back to 0..255.
        return SystemInfo.formatVersion((byte)this.hardwareRevisionMajor, (byte)this.hardwareRevisionMinor);
    }

    /**
     * Liefert die Bootloader-Version
     */
    public String formatBootloaderVersion()
    {
        return SystemInfo.formatVersion((byte)this.bootloaderVersionMajor, (byte)this.bootloaderVersionMinor);
    }

    /**
     * Liefert die Applikations-Version
     */
    public String formatApplicationVersion()
    {
        return SystemInfo.formatVersion((byte)this.applicationVersionMajor, (byte)this.applicationVersionMinor);
    }
    
    /** 
     * Liefert die PIC-Version
     */
    public String formatPicVersion()
    {
        // Gives a form such as "Family:0a Type:1f Revision:01 02", each value as two lowercase hex
        // digits.
        StringBuffer sb = new StringBuffer();
        sb.append("Family:");
        sb.append( SystemInfo.formHex2((byte) this.picFamily) );
        sb.append(" Type:");
        sb.append( SystemInfo.formHex2((byte) this.picType));
        sb.append(" Revision:");
        sb.append( SystemInfo.formHex2((byte) this.picRevisionMajor));
        sb.append(' ');
        sb.append( SystemInfo.formHex2((byte) this.picRevisionMinor));
        return sb.toString();
    }

    /** 
     * Liefert das Boootloader-Statusbit.
     */
    public String formatStatusBootloader()
    {
        // Only 0 and 1 have a text; any other value shows as "?".
        switch(this.statusBootloader)
        {
            case 0: return "nicht aktiv";
            case 1: return "aktiv";            
        }
        return "?";
    }

    /** 
     * Liefert das Flash-Statusbit
     */
    public String formatStatusFlash()
    {
        switch(this.statusFlash)
        {
            case 0: return "nicht aktiv";
            case 1: return "aktiv";            
        }
        return "?";
    }

    public String formatConfigByte1()
    {
        return SystemInfo.formatConfigByte(this.configByte1Hi, this.configByte1Lo );
    }

    public String formatConfigByte2()
    {
        return SystemInfo.formatConfigByte(this.configByte2Hi, this.configByte2Lo );
    }

    public String formatConfigByte3()
    {
        return SystemInfo.formatConfigByte(this.configByte3Hi, this.configByte3Lo );
    }
        
    /**
     * Gives both bytes as hex pairs split by a space, e.g. hi 0x3F and lo 0x07 give "3f 07".
     */
    public static String formatConfigByte( int hi, int lo )
    {
        return SystemInfo.formHex2((byte)hi) +" "+ SystemInfo.formHex2((byte)lo);
    }

    public static String formHex2( byte b )
    {
        // Masking with 255 treats the byte as unsigned, so (byte)-1 yields "ff"; a single digit
        // gets a leading zero, 10 giving "0a".
        String s = Integer.toHexString( ((int)b) & 255 );
        if( s.length() < 2 )
        {
            s = "0"+ s;
        }
        return s;
    }

    public static String formatVersion( byte hi, byte lo )
    {
        // Each part above 99 counts as 0, since the minor part fills exactly two decimal digits.
        // hi 1 and lo 5 give 105, split to "1.05"; 0 and 3 give "003" and so "0.03"; 12 and 34
        // give "12.34".
        int h = ((int)hi) & 255;
        if( h > 99 ) h = 0;
        int l = ((int)lo) & 255;
        if( l > 99 ) l = 0;
        int version = 100 * h + l;
        String s = ""+ version;
        int len;
        // Padding to at least three digits keeps one digit before the point even when the major
        // part is 0.
        while( s.length() < 3 )
        {
            s = "0"+ s;
        }
        len = s.length();
        return s.substring(0,len-2) +"."+ s.substring(len-2);
    }    
}
