/*
 * Stand-in for javax.comm (not served): only the members that
 * wow.mobile.comm.PPCSerialCommunicationDriver calls. The port work is handed on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An open RS-232 port. */
public class SerialPort extends CommPort
{
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    private final com.fazecast.jSerialComm.SerialPort port;
    private final Runnable release;
    private int receiveTimeout = 0;

    SerialPort( com.fazecast.jSerialComm.SerialPort port, Runnable release )
    {
        this.port = port;
        this.release = release;
    }

    public void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity )
    {
        // Unsupported values throw IllegalArgumentException here, whereas javax.comm declares
        // UnsupportedCommOperationException for them.
        if( baudRate <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8 || stopBits < STOPBITS_1 || stopBits > STOPBITS_1_5 )
            throw new IllegalArgumentException( "unsupported serial port parameters" );
        int[] stops = { 0, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS,
                com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS };
        int[] parities = { com.fazecast.jSerialComm.SerialPort.NO_PARITY, com.fazecast.jSerialComm.SerialPort.ODD_PARITY,
                com.fazecast.jSerialComm.SerialPort.EVEN_PARITY };
        port.setComPortParameters( baudRate, dataBits, stops[stopBits], parities[parity] );
    }

    public void setFlowControlMode( int mode )
    {
        int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
        if( (mode & FLOWCONTROL_RTSCTS_IN) != 0 )
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        if( (mode & FLOWCONTROL_RTSCTS_OUT) != 0 )
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if( (mode & FLOWCONTROL_XONXOFF_IN) != 0 )
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if( (mode & FLOWCONTROL_XONXOFF_OUT) != 0 )
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        port.setFlowControl( flow );
    }

    /** A read waits at most this long and then returns -1. */
    public void enableReceiveTimeout( int timeout )
    {
        receiveTimeout = timeout;
    }

    @Override
    public InputStream getInputStream()
    {
        return new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read( b, 0, 1 ) == 1 ? b[0] & 0xff : -1;
            }

            @Override
            public int read( byte[] buffer, int offset, int length ) throws IOException
            {
                port.setComPortTimeouts( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, receiveTimeout, 0 );
                int n = port.readBytes( buffer, length, offset );
                if( n < 0 )
                    throw new IOException( "read error on " + port.getSystemPortName() );
                return n == 0 ? -1 : n;
            }

            @Override
            public int available() throws IOException
            {
                int n = port.bytesAvailable();
                if( n < 0 )
                    throw new IOException( "port " + port.getSystemPortName() + " is closed" );
                return n;
            }
        };
    }

    @Override
    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write( int b ) throws IOException
            {
                write( new byte[] { (byte)b }, 0, 1 );
            }

            @Override
            public void write( byte[] data, int offset, int length ) throws IOException
            {
                if( port.writeBytes( data, length, offset ) != length )
                    throw new IOException( "write error on " + port.getSystemPortName() );
            }
        };
    }

    @Override
    public void close()
    {
        port.closePort();
        release.run();
    }
}
