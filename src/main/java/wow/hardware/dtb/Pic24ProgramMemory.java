/*
 * Holds an image of controller program memory as numPages pages of 2048 bytes, erased to 0xff and
 * tracked by one has-data flag per page. readIntelHexFile clears the image and passes each line of
 * a hex text from an archive to parseIntelHexLine. That method stores data records through
 * setBytes at their address plus the offset from the latest type 4 record. Readers take pages in
 * packed form from getFlashDataForPage, which keeps 3 of every 4 stored bytes, and the version and
 * compare methods work on that packed view.
 */
package wow.hardware.dtb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import wow.mobile.db.files.FileArchive;

/**
 * Klasse zum Zwischenspeichern des Programm-Speichers im Controller.
 */
public class Pic24ProgramMemory
{
    /** Anzahl der Pages im Speicher (1 Page hat 2KiB)*/
    private int     numPages;
    
    /** Der Name der Datei, aus der der Controller geladen wurde */
    private String  fileName = "";

    /** Jede Page hat genau 2 KiB, es gibt <numPages> Pages. Flag ob Seite unbenutzt (false) oder Daten enthält (true)*/
    private boolean[]   pageContainsData;
    
    /** Speicherung ohne Overhead; Es werden direkt numPages * 2048 Bytes nur für die Nutzdaten reserviert */
    private byte[]      mem;

    /** Zählt die Current-Segment-Adr beim Einlesen mit */
    private int     readOffset;
   
    /**
     * clear() fills every byte with 0xff and drops every page flag, so a new image reads as
     * erased.
     */
    public Pic24ProgramMemory( int numPages )
    {
        this.numPages = numPages;
        this.pageContainsData = new boolean[ numPages ];
        // Speicher
        this.mem = new byte[ 2 * numPages * 1024];
        this.clear();
    }

    /**
     * Löscht alle Daten. Der Speicher ist jetzt leer.
     */
    public void clear()
    {
        this.fileName = "";
        for( int i = 0; i < this.numPages; i++ )
        {
            this.pageContainsData[ i ] = false;
        }
        int count = 2 * 1024 * this.numPages;
        for( int i = 0; i < count; i++ )
        {
            this.mem[ i ] = (byte)0xff;
        }
    }

    /**
     * Liest die SW-Version in Page 1.
     * 
     * @return Ein int-Array: { Major-Version, Minor-Version }
     */
    public int[] getSoftwareVersion()
    {
        // In packed page 1, indices 1533 and 1534 are the first and second byte of its last 3-byte
        // group, stored at mem offsets 2048+511*4 = 4092 and 4093. The erased value 0xff counts as
        // version 0.
        byte[] page1 = this.getFlashDataForPage(1);
        int major = page1[1534] & 0xff;
        if( major == 0xff ) major = 0;
        int minor = page1[1533] & 0xff;
        if( minor == 0xff ) minor = 0;
        return new int[]{major, minor};
    }

    /**
     * Reads the page 1 version as getSoftwareVersion does; major decides first and minor only on a
     * tie, so a stored 2.0 against 1.9 gives true and 1.5 against 1.5 gives false.
     */
    public boolean versionIsNewerAs( int orig_major, int orig_minor )
    {
        byte[] page1 = this.getFlashDataForPage(1);
        int major = page1[1534] & 0xff;
        if( major == 0xff ) major = 0;
        int minor = page1[1533] & 0xff;
        if( minor == 0xff ) minor = 0;
        
        if( major > orig_major )
        {
            return true;
        }
        else if( major < orig_major )
        {
            return false;
        }
        else
        {
            if( minor > orig_minor )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public String getFileName()
    {
        return this.fileName;
    }
    
    /**
     * Fügt einen Patch in den Speicher ein.
     */
    public void addPatch( int adr, byte[] patch )
    {
        // Unlike setBytes this leaves the page flags unchanged; a patch reaching outside mem makes
        // System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(patch, 0, this.mem, adr, patch.length );
    }

    /**
     * Writes nothing and returns false when the block would start before 0 or end past mem;
     * otherwise it flags the pages of its first and last byte, so 16 bytes at 2040 flag pages 0
     * and 1.
     */
    private boolean setBytes( int adr, byte[] data )
    {
        if( adr < 0 ) return false;
        int end_adr = adr+ data.length-1;
        if( end_adr >= this.mem.length )
        {
            return false;
        }
        int start_seg = adr / 2048;
        this.pageContainsData[ start_seg ] = true;
        int end_seg = end_adr / 2048;
        this.pageContainsData[ end_seg ] = true;
        System.arraycopy(data, 0, this.mem, adr, data.length);
        return true;
    }

    
    /**
     * Lädt die angegebene Datei gemäss Intel-Hex-Format-Specification.
     */
    public void readIntelHexFile( String fileName ) throws Exception
    {
        // Resetting readOffset keeps segment offsets of an earlier load from shifting this file's
        // data.
        this.clear();
        this.readOffset = 0;
        int lineNo = 0;
        FileArchive archive = new FileArchive();
        archive.archiveOpenIn(fileName);
        // fileName names the archive to open; the hex text is read from its entry DTB_APP.hex.
        InputStream stream = archive.recallFileAsStream("DTB_APP.hex");
        BufferedReader r = new BufferedReader( new InputStreamReader(stream) );
        try
        {
            for(;;)
            {
                String line = r.readLine();
                if( line == null ) break;
                lineNo++;
                this.parseIntelHexLine( line, lineNo );
                
            }
        }
        finally
        {
            r.close();
        }
        
        // Set only after every line has parsed, so a failed load leaves the name empty from
        // clear().
        this.fileName = fileName;
    }
    
    /**
     * Parses two hex digits at offset, e.g. "1F" giving 31; bad digits throw
     * NumberFormatException.
     */
    private int getHexByte( String s, int offset )
    {
        int result = Integer.parseInt( s.substring( offset, offset+2 ), 16 );
        return result;
    }
    
    /**
     * Reads four hex digits big-endian: "0120" gives 1*256 + 32 = 288.
     */
    private int getHexWord( String s, int offset )
    {
        int hi = Integer.parseInt( s.substring( offset, offset+2 ), 16 );
        int lo = Integer.parseInt( s.substring( offset+2, offset+4 ), 16 );
        return lo + 256*hi;
    }
    
    private void parseIntelHexLine( String line, int lineNo ) throws Exception
    {
        // Laenge pruefen:
        if( line.length() < 3 )
            throw new Exception("Line "+ lineNo +": Invalid line (to short) in Intel-Hex-File: "+ line);
        // ':'?
        if( line.charAt(0) != ':' ) 
            throw new Exception("Line "+ lineNo +": Invalid line (missing ':') in Intel-Hex-File: "+ line);
        // Keine Pruefsumme
        int byteCount;
        int i = 1;
        // The count fixes the line length: ':' (1), count (2), address (4), type (2), two digits
        // per data byte and checksum (2), so 4 data bytes need 19 characters.
        byteCount = this.getHexByte( line, i ); i += 2;
        // Laenge pruefen:
        if( line.length() != 2*byteCount + 11 )
            throw new Exception("Line "+ lineNo +": Invalid line (byte count or length) in Intel-Hex-File: "+ line);
        int adr = this.getHexWord( line, i); i+= 4;
        int type = this.getHexByte( line, i ); i += 2;
        switch( type )
        {
            // Data record: address 0x0100 after a type 4 record with word 0x0001 lands at byte
            // 0x10100. A record that setBytes rejects is dropped without an error.
            case 0:
            {
                // Data
                adr += this.readOffset;
                byte[] buffer = new byte[ byteCount ];
                for( int b = 0; b < byteCount; b++)
                {
                    final int next_byte = this.getHexByte( line, i ); i+= 2;
                    buffer[ b ] = (byte)next_byte;
                }
                this.setBytes( adr, buffer );
                break;
            }
            // End-of-file record; reading still goes on until the stream itself ends.
            case 1:
                // EOF
                break;
            case 4:
                // Code segment address;
                if( line.length() < 14 )
                    throw new Exception("Line "+ lineNo +": Invalid line in Intel-Hex-File: "+ line);
                // Type 4 gives the upper 16 bits of later data addresses: word 0x0002 makes
                // readOffset 0x20000.
                this.readOffset = this.getHexWord(line, i) << 16;
                break;
            default:
                throw new Exception("Line "+ lineNo +": Invalid record type "+ line);
        }
    }

    /**
     * Liefert den Index der letzten Page (ab Start gezählt), die Daten der letzten Firmware enthält. 
     */
    public int getUsedPageCount()
    {
        // Keeps the highest flagged index: pages 0 and 3 flagged give 3, and no flagged page gives
        // 0, the same as page 0 alone.
        int result = 0;
        for( int i = 0; i < this.numPages; i++)
        {
            if( this.pageContainsData[ i ] )
            {
                result = i;
            }
        }
        return result;
    }
    
    /**
     * Liefert true, wenn die Page echte Daten enthält.
     */
    public boolean getPageContainsData( int page_no )
    {
        return this.pageContainsData[ page_no ];
    }
    
    /**
     * Liefert die Basis-Adresse einer Speicher-Page.
     */
    public int getFlashBaseAddressForPage( int page_no )
    {
        // Flash addresses advance by 1024 per page while mem uses 2048 bytes, so page 3 starts at
        // address 3072 and at mem offset 6144.
        return page_no * 1024;
    }
    
    /**
     * Liefert die Daten einer Seite, je 3 Bytes pro 4 gespeicherten Bytes (1536 Bytes).
     */
    public byte[] getFlashDataForPage( int page_no )
    {
        // Each of 512 four-byte groups yields its first three bytes, so page 2 turns mem
        // 4096..6143 into 1536 bytes.
        byte[] result = new byte[ 1024 + 512 ];
        int p_src = page_no * 2048;
        int p = 0;
        for( int i = 0; i < 1024/2; i++ )
        {
            result[ p++ ] = this.mem[ p_src++ ];
            result[ p++ ] = this.mem[ p_src++ ];
            result[ p++ ] = this.mem[ p_src++ ];
            p_src++;
        }
        return result;
    }
    
    /**
     * Vergleicht die Daten einer Seite mit den übergebenen Daten.
     */
    public boolean compareFlashDataForPage( int page_no, byte[] data )
    {
        byte[] original = this.getFlashDataForPage( page_no );

        // Data of any length other than 1536 never matches.
        if( data.length != (1024 + 512)) return false;
        for( int i = 0; i < (1024 + 512); i++)
        {
            if( original[ i ] != data[ i ])
            {
                return false;
            }
        }
        return true;
    }

    // Test:
    public static void main( String[] args )
    {
        try
        {
            Pic24ProgramMemory test = new Pic24ProgramMemory(24);
            test.readIntelHexFile("C:/Quellen/wow_car_workspace/WoW PC Base/deploy/wow_pc_base/firmware/DTB/DTB_FW");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }    

}
