/*
 * Stand-in for javax.comm (not served): only the members that
 * wow.mobile.comm.PPCSerialCommunicationDriver calls. The port work is handed on to jSerialComm.
 */
package javax.comm;

/** The named port does not exist. */
public class NoSuchPortException extends Exception
{
    public NoSuchPortException( String message )
    {
        super( message );
    }
}
