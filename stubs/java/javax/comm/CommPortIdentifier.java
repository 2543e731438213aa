/*
 * Stand-in for javax.comm (not served): only the members that
 * wow.mobile.comm.PPCSerialCommunicationDriver calls. The port work is handed on to jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** Identifies a communication port by its name and opens it. */
public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private static final Set<String> owned = new HashSet<>();
    private final String name;

    private CommPortIdentifier( String name )
    {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier( String name ) throws NoSuchPortException
    {
        String path = name.startsWith( "/" ) ? name : "/dev/" + name;
        if( !new File( path ).exists() && !System.getProperty( "os.name" ).startsWith( "Windows" ) )
            throw new NoSuchPortException( name );
        return new CommPortIdentifier( name );
    }

    public static Enumeration getPortIdentifiers()
    {
        Vector<CommPortIdentifier> ports = new Vector<>();
        for( com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts() )
            ports.add( new CommPortIdentifier( p.getSystemPortName() ) );
        return ports.elements();
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    /**
     * Opens the port for the application, or refuses at once when another owns it or it cannot
     * be opened; the timeout is not used.
     */
    public CommPort open( String application, int timeout ) throws PortInUseException
    {
        synchronized( owned )
        {
            if( owned.contains( name ) )
                throw new PortInUseException( name + " is owned by another application" );
            com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort( name );
            if( !port.openPort( 0 ) )
                throw new PortInUseException( name + " cannot be opened" );
            owned.add( name );
            return new SerialPort( port, () -> {
                synchronized( owned )
                {
                    owned.remove( name );
                }
            } );
        }
    }
}
