/*
 * Runs several SerialCommunicationDriver implementations against real line ends. Each serial test
 * gets a fresh pair of linked pseudo-terminals from socat; the driver opens one end and the test
 * reads and writes the other through jSerialComm. exchange runs the same open, write, available,
 * read and close sequence for any driver, and the tests then probe each driver's error codes for
 * closed, doubly opened or missing ports. The Bluetooth test registers a Wga3Box device at a fixed
 * address, checks that both Bluetooth drivers list and reach it, and checks that Wga3Hardware
 * opens over one of them.
 */
package wow.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

import standin.Devices;
import wga3.ParameterDataBlock;
import wga3.Wga3Hardware;
import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.ftdi.FtdiCommunicationDriver;
import wow.mobile.comm.PPCSerialCommunicationDriver;

/**
 * The serial drivers over a linked pty pair made by socat; this test holds the other end.
 */
class SerialDriversTest
{
    @TempDir
    File dir;
    Process socat;
    String line;
    SerialPort peer;

    @BeforeEach
    void ptyPair() throws Exception
    {
        line = dir + "/ttyA";
        // ProcessBuilder looks socat up on the PATH; the two raw, non-echoing ptys are linked, so
        // bytes written to one are read from the other.
        socat = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + line, "pty,raw,echo=0,link=" + dir + "/ttyB" ).start();
        // socat makes the links after start returns, so this waits up to 50 × 100 ms = 5 s for
        // ttyB to appear.
        for( int i = 0; i < 50 && !new File( dir, "ttyB" ).exists(); i++ )
            Thread.sleep( 100 );
        peer = SerialPort.getCommPort( dir + "/ttyB" );
        assertTrue( peer.openPort() );
        // Blocking reads of up to 2 s on the peer let the test wait for the driver's bytes without
        // a sleep.
        peer.setComPortTimeouts( SerialPort.TIMEOUT_READ_BLOCKING, 2000, 0 );
    }

    @AfterEach
    void close() throws Exception
    {
        peer.closePort();
        socat.destroy();
        socat.waitFor();
    }

    static int id( org.junit.jupiter.api.function.Executable call )
    {
        // Returns the ID of the SerialCommunicationException thrown by call, and fails the test if
        // none is thrown.
        return assertThrows( SerialCommunicationException.class, call ).getID();
    }

    /** Open with settings, write, available, read, close, through one driver. */
    void exchange( SerialCommunicationDriver driver, SerialPortInfo port ) throws Exception
    {
        driver.openComPort( port, SerialCommunicationDriver.PARITY_NONE, 8, SerialCommunicationDriver.STOPBITS_1,
                SerialCommunicationDriver.FLOWCONTROL_NONE, 1000 );
        driver.write( new byte[] { 2, 0x55, 3 }, 500 );
        byte[] got = new byte[3];
        assertEquals( 3, peer.readBytes( got, 3 ) );
        assertArrayEquals( new byte[] { 2, 0x55, 3 }, got );
        // Nothing has been sent from the peer yet, so available has to report false.
        assertFalse( driver.available( 100 ) );
        peer.writeBytes( new byte[] { 7, 8, 9 }, 3 );
        // The pause gives the three peer bytes time to cross socat before available is asked.
        Thread.sleep( 200 );
        assertTrue( driver.available( 100 ) );
        assertEquals( 7, driver.read( 500 ) );
        // Asking for five bytes returns only the two still pending, so read(count, timeout) hands
        // back what arrived within the timeout.
        assertArrayEquals( new byte[] { 8, 9 }, driver.read( 5, 500 ) );
        driver.closeComPort();
    }

    @Test
    void pcDriverExchangesBytesAndReportsTimeoutsMissingAndClosedPorts() throws Exception
    {
        PCSerialCommunicationDriver driver = new PCSerialCommunicationDriver();
        SerialPortInfo port = new SerialPortInfo( 2, line, 38400, new String[] { line }, PCSerialCommunicationDriver.class );
        exchange( driver, port );
        // After exchange has closed the port, the PC driver reports a second close and a write as
        // ERR_INVALID_STATE.
        assertEquals( SerialCommunicationException.ERR_INVALID_STATE, id( driver::closeComPort ) );
        assertEquals( SerialCommunicationException.ERR_INVALID_STATE, id( () -> driver.write( new byte[1], 100 ) ) );

        driver.openComPort( port, 1, 8, 1, 0, 1000 );
        long start = System.currentTimeMillis();
        // With nothing sent, read returns -1 only after its timeout; 250 ms leaves 50 ms of slack
        // against the 300 ms asked for.
        assertEquals( -1, driver.read( 300 ) );
        assertTrue( System.currentTimeMillis() - start >= 250 );
        // A block read with no data returns null rather than an empty array.
        assertNull( driver.read( 4, 200 ) );
        // Opening an already open driver is refused with ERR_INVALID_STATE, and the close that
        // follows still succeeds.
        assertEquals( SerialCommunicationException.ERR_INVALID_STATE, id( () -> driver.openComPort( port, 1, 8, 1, 0, 1000 ) ) );
        driver.closeComPort();

        // The path does not exist, so the open fails with ERR_OPENING_COM_PORT.
        SerialPortInfo missing = new SerialPortInfo( 2, dir + "/none", 38400, new String[0], PCSerialCommunicationDriver.class );
        assertEquals( SerialCommunicationException.ERR_OPENING_COM_PORT, id( () -> driver.openComPort( missing, 1, 8, 1, 0, 1000 ) ) );
        // no Windows registry here: the list stays empty
        assertEquals( 0, driver.enumSerialPorts( 0x1e ).length );
    }

    @Test
    void javaxCommDriverExchangesBytesAndReportsMissingAndClosedPorts() throws Exception
    {
        PPCSerialCommunicationDriver driver = new PPCSerialCommunicationDriver();
        SerialPortInfo port = new SerialPortInfo( 2, line, 38400, new String[] { line }, PPCSerialCommunicationDriver.class );
        exchange( driver, port );
        // Unlike the PC driver, this one reports a write after close as ERR_WRITING_COM_PORT.
        assertEquals( SerialCommunicationException.ERR_WRITING_COM_PORT, id( () -> driver.write( new byte[1], 100 ) ) );

        SerialPortInfo missing = new SerialPortInfo( 2, dir + "/none", 38400, new String[0], PPCSerialCommunicationDriver.class );
        assertEquals( SerialCommunicationException.ERR_OPENING_COM_PORT, id( () -> driver.openComPort( missing, 1, 8, 1, 0, 1000 ) ) );
    }

    @Test
    void ftdiDriverFindsNoFtdiDeviceHereAndReportsIt() throws Exception
    {
        // init succeeds even with no FTDI device attached; the device list is then empty.
        assertTrue( FtdiCommunicationDriver.init() );
        FtdiCommunicationDriver driver = new FtdiCommunicationDriver();
        assertEquals( 0, driver.enumSerialPorts( 4 ).length );
        SerialPortInfo port = new SerialPortInfo( 4, "FT232R USB UART", 38400, new String[] { "FT232R USB UART" }, FtdiCommunicationDriver.class );
        assertEquals( SerialCommunicationException.ERR_OPENING_COM_PORT, id( () -> driver.openComPort( port, 1, 8, 1, 0, 1000 ) ) );
        // Closing a driver that never opened fails with ERR_CLOSING_COM_PORT, unlike the PC
        // driver's ERR_INVALID_STATE.
        assertEquals( SerialCommunicationException.ERR_CLOSING_COM_PORT, id( driver::closeComPort ) );
        SerialPortInfo serial = new SerialPortInfo( 2, line, 38400, new String[] { line }, FtdiCommunicationDriver.class );
        // A pty path is refused the same way as the device description above.
        assertEquals( SerialCommunicationException.ERR_OPENING_COM_PORT, id( () -> driver.openComPort( serial, 1, 8, 1, 0, 1000 ) ) );
    }

    @Test
    void bothBluetoothDriversFindTheBoxAndTheMobileOneTalksToIt() throws Exception
    {
        // Registers a Wga3Box at address 00CC00000001; the loop then runs the same checks on the
        // desktop and on the mobile Bluetooth driver.
        Devices.device( "standin.Wga3Box", "00CC00000001", 7304 );
        for( SerialCommunicationDriver driver : new SerialCommunicationDriver[] { new BluetoothCommunicationDriver(),
                new wow.mobile.comm.BluetoothCommunicationDriver() } )
        {
            SerialPortInfo[] ports = driver.enumSerialPorts( 8 );
            // The failure message lists every URL found, so a missing box shows what was seen
            // instead.
            assertTrue( Arrays.stream( ports ).anyMatch( p -> p.getPortData()[0].startsWith( "btspp://00CC00000001:1" ) ),
                    Arrays.toString( Arrays.stream( ports ).map( p -> p.getPortData()[0] ).toArray() ) );
            // a read returns the bytes that arrived, here the start of the box's answer
            driver.openComPort( new SerialPortInfo( 8, "00CC00000001", 0, new String[] { "btspp://00CC00000001:1;authenticate=false;master=false;encrypt=false" },
                    driver.getClass() ), 1, 8, 1, 0, 1000 );
            driver.write( new ParameterDataBlock( 0xE1, 0x0060 ).writeToBoxStream(), 500 );
            byte[] answer = driver.read( 1000, 2000 );
            // Only the length, between 1 and 999, and the leading 2 are checked; the answer's
            // content is not decoded here.
            assertTrue( answer.length > 0 && answer.length < 1000 && answer[0] == 2, "" + answer.length );
            driver.closeComPort();
        }
        Wga3Hardware hw = new Wga3Hardware( null, null );
        hw.openWga3_Serial( new SerialPortInfo( 8, "00CC00000001", 0, new String[] { "btspp://00CC00000001:1;authenticate=false;master=false;encrypt=false" },
                wow.mobile.comm.BluetoothCommunicationDriver.class ) );
        // An open over the mobile Bluetooth driver has to give a status whose meldFehlZ is 0.
        assertEquals( 0, hw.getStatus().meldFehlZ );
        hw.closeWga3();
    }
}
