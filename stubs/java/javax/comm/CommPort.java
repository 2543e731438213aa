/*
 * Stand-in for javax.comm (not served): only the members that
 * wow.mobile.comm.PPCSerialCommunicationDriver calls. The port work is handed on to jSerialComm.
 */
package javax.comm;

/** An open communication port. */
public abstract class CommPort
{
    public abstract java.io.InputStream getInputStream() throws java.io.IOException;

    public abstract java.io.OutputStream getOutputStream() throws java.io.IOException;

    public abstract void close();
}
