package wow.hardware.dtb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pic24ProgramMemoryTest
{
    @TempDir
    File dir;

    String archive( String hex ) throws Exception
    {
        // hashCode gives each distinct hex text its own file name inside the one temporary
        // directory, so each pass of the malformed-line loop writes a separate archive.
        File f = new File( dir, "update" + hex.hashCode() + ".zip" );
        try( ZipOutputStream z = new ZipOutputStream( new FileOutputStream( f ) ) )
        {
            z.putNextEntry( new ZipEntry( "DTB_APP.hex" ) );
            z.write( hex.getBytes() );
        }
        return f.getPath();
    }

    @Test
    void theSampleArchiveLoadsIntoPagesWithItsVersion() throws Exception
    {
        Pic24ProgramMemory mem = new Pic24ProgramMemory( 24 );
        mem.readIntelHexFile( "samples/dtb/DTB_UPDATE.zip" );
        assertArrayEquals( new int[] { 2, 1 }, mem.getSoftwareVersion() );
        assertTrue( mem.getPageContainsData( 2 ) );
        assertFalse( mem.getPageContainsData( 3 ) );
        // three bytes of every four-byte word: 0x10 0x11 0x12, then 0x14 ...
        byte[] page0 = mem.getFlashDataForPage( 0 );
        assertArrayEquals( new byte[] { 0x10, 0x11, 0x12, 0x14 }, new byte[] { page0[0], page0[1], page0[2], page0[3] } );
        // Version 2.1 counts as newer than 2.0 but not as newer than itself, so the comparison is
        // strict.
        assertTrue( mem.versionIsNewerAs( 2, 0 ) );
        assertFalse( mem.versionIsNewerAs( 2, 1 ) );
    }

    @Test
    void malformedIntelHexLinesAreRefused() throws Exception
    {
        for( String bad : new String[] { ":0", "020000040000FA", ":0100000400FB", ":00000002FE", ":020000040000" } )
        {
            String path = archive( bad + "\r\n:00000001FF\r\n" );
            Exception e = assertThrows( Exception.class, () -> new Pic24ProgramMemory( 24 ).readIntelHexFile( path ), bad );
            assertTrue( e.getMessage().startsWith( "Line 1: Invalid" ), e.getMessage() );
        }
    }
}
