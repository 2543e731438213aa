/*
 * Connects DTBComm to a DTBBoard running on a daemon thread in the same JVM, through two 4 KB
 * piped streams, one for each direction. openComPort builds the pipes and starts the board with
 * the shared properties in board. write and the single-byte read move bytes through the pipes, and
 * available asks the incoming pipe. Timeouts are ignored, and a single-byte read blocks until a
 * byte comes or the board's output pipe closes.
 */
package wow.hardware.dtb;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Properties;

import standin.DTBBoard;
import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

/**
 * Test driver: the board stand-in on an in-memory line in this JVM, for DTBComm's flashing, whose
 * 1.5 KB page read-backs take nearly DTBComm's 2.2 s timeout through the Bluetooth emulator.
 */
public class BoardOnMemoryLine implements SerialCommunicationDriver
{
    /**
     * Static so a test can load the board's properties before DTBComm creates this driver;
     * DTBCommTest.memoryLine clears and loads it for each open.
     */
    static Properties board = new Properties();
    private InputStream in;
    private PipedOutputStream out;

    public void openComPort( SerialPortInfo port, int parity, int dataBits, int stopBits, int flowControl, int timeout ) throws SerialCommunicationException
    {
        try
        {
            // boardIn carries driver writes to the board and driverIn carries board output back;
            // each pipe buffers 4096 bytes, beyond which its writer blocks until the other side
            // reads.
            PipedInputStream boardIn = new PipedInputStream( 4096 ), driverIn = new PipedInputStream( 4096 );
            out = new PipedOutputStream( boardIn );
            PipedOutputStream boardOut = new PipedOutputStream( driverIn );
            in = driverIn;
            Thread t = new Thread( () -> {
                try
                {
                    // serve keeps this thread busy as long as the pipes last; an IOException from
                    // it ends the thread without reaching the driver.
                    new DTBBoard( board ).serve( boardIn, boardOut );
                }
                catch( IOException e )
                {
                }
            } );
            // A daemon thread does not keep the JVM alive once the tests are done.
            t.setDaemon( true );
            t.start();
        }
        catch( IOException e )
        {
            throw new SerialCommunicationException( SerialCommunicationException.ERR_OPENING_COM_PORT, e.toString() );
        }
    }

    public void write( byte[] data, int timeout ) throws SerialCommunicationException
    {
        try
        {
            out.write( data );
            // flush wakes the board thread if it is waiting on an empty pipe.
            out.flush();
        }
        catch( IOException e )
        {
            throw new SerialCommunicationException( SerialCommunicationException.ERR_WRITING_COM_PORT, e.toString() );
        }
    }

    public boolean available( int timeout ) throws SerialCommunicationException
    {
        try
        {
            // Counts only bytes already in the pipe, so it never waits.
            return in.available() > 0;
        }
        catch( IOException e )
        {
            throw new SerialCommunicationException( SerialCommunicationException.ERR_AVAILABLE_COM_PORT, e.toString() );
        }
    }

    public int read( int timeout ) throws SerialCommunicationException
    {
        try
        {
            // Blocks until a byte arrives, and returns -1 once the board's side is closed.
            return in.read();
        }
        catch( IOException e )
        {
            throw new SerialCommunicationException( SerialCommunicationException.ERR_READING_COM_PORT, e.toString() );
        }
    }

    public byte[] read( int count, long timeout ) { return null; }
    public void closeComPort() {}
    public SerialPortInfo[] enumSerialPorts( int portType ) { return new SerialPortInfo[0]; }
}
