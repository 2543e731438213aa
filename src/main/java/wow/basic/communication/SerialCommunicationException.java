/*
 * Carries a numeric code next to the IOException message, so callers of the serial driver can tell
 * failure kinds apart through getID() instead of parsing text.
 */
package wow.basic.communication;

import java.io.IOException;

/**
 * Signalisiert einen Fehler der Kommunikation.
 */
public class SerialCommunicationException extends IOException
{
    public final static int ERR_OPENING_COM_PORT = 80001;
    public final static int ERR_CLOSING_COM_PORT = 80002;
    public final static int ERR_AVAILABLE_COM_PORT = 80003;
    public final static int ERR_WRITING_COM_PORT = 80004;
    public final static int ERR_READING_COM_PORT = 80005;
    public final static int ERR_TIMEOUT_COM_PORT = 80006;
    public final static int ERR_INVALID_STATE = 80007;
    public final static int ERR_INVALID_PARAMETER = 80008;
    
    /**
     * One of the ERR_ codes above, set by the constructor and read only through getID().
     */
    private int id;
        
    public SerialCommunicationException( int id, String message )
    {
        super( message );
        this.id = id;
    }
    
    /**
     * Liefert die ID der Ausnahme.
     */
    public int getID()
    {
        return this.id;
    }
}
