package wow.mobile.db.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Ein Archiv von Dateien (ZIP), aus dem einzelne Eintraege gelesen werden.
 */
public class FileArchive {
    private ZipFile zip;

    /**
     * Oeffnet das Archiv zum Lesen.
     */
    public void archiveOpenIn( String path ) throws IOException {
        this.zip = new ZipFile( path );
    }

    /**
     * Liefert den Inhalt des Eintrags als Stream.
     */
    public InputStream recallFileAsStream( String name ) throws IOException {
        ZipEntry entry = this.zip.getEntry( name );
        if( entry == null )
            throw new IOException( "Entry " + name + " not found in " + this.zip.getName() );
        return this.zip.getInputStream( entry );
    }
}
