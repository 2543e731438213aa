/*
 * Stand-in for javax.comm (not served): only the members that
 * wow.mobile.comm.PPCSerialCommunicationDriver calls. The port work is handed on to jSerialComm.
 */
package javax.comm;

/** The port is owned by another application. */
public class PortInUseException extends Exception
{
    public PortInUseException( String message )
    {
        super( message );
    }
}
