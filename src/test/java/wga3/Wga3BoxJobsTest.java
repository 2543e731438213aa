/*
 * Exercises Wga3Hardware against two box processes started once for the class. GOOD reports fixed
 * measurement values and two messages. FAILING ends null calibration, leak test and HC residue
 * check with errors. Tests open a box over Bluetooth through bluetooth, or over USB through usb,
 * which puts the port into the wga3.usb.port property right before openWga3_USB. fakeBox listens
 * on a local TCP port that usb is handed in the same way, to check a silent box and malformed
 * answers. poll repeats a status call until the procedure reports an end.
 */
package wga3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Devices;
import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * The jobs of drareno.WGA3Application, through Wga3Hardware as the program joins it, against the
 * box stand-in over Bluetooth (emulator) and USB (com.jniwrapper stand-in).
 */
class Wga3BoxJobsTest
{
    /**
     * Bluetooth addresses the two boxes register under. GOOD_USB and FAILING_USB are the USB ports
     * passed to them.
     */
    static final String GOOD = "00AA00000001", FAILING = "00AA00000002";
    static final int GOOD_USB = 7301, FAILING_USB = 7302;

    @BeforeAll
    static void boxes() throws Exception
    {
        // Sets the values the assertions below expect. messages=146,600 are the message numbers
        // checked after updateStatus.
        Devices.device( "standin.Wga3Box", GOOD, GOOD_USB, "o2=0.52", "co2=14.65", "co=0.125", "hc=12", "lambda=1.012",
                "temperature=87.5", "pef=0.512", "nullcal.seconds=1", "leaktest.seconds=1", "messages=146,600" );
        // Each procedure runs for one second and then ends with the configured error. The HC
        // residue of 35 is above the limit of 20.
        Devices.device( "standin.Wga3Box", FAILING, FAILING_USB, "nullcal.seconds=1", "nullcal.result=error1",
                "leaktest.seconds=1", "leaktest.result=error2", "hcrest.seconds=1", "hcrest.hc=35", "hcrest.limit=20" );
    }

    /**
     * Same btspp URL form and port type 8 as the Bluetooth examples.
     */
    static Wga3Hardware bluetooth( String address ) throws Wga3Exception
    {
        Wga3Hardware hw = new Wga3Hardware( null, null );
        String[] params = { "btspp://" + address + ":1;authenticate=false;master=false;encrypt=false" };
        hw.openWga3_Serial( new SerialPortInfo( 8, address, params, BluetoothCommunicationDriver.class ) );
        return hw;
    }

    static Wga3Hardware usb( int port ) throws Wga3Exception
    {
        // The property is JVM-wide, so it has to be set right before each open. Two opens in
        // parallel would compete for it.
        System.setProperty( "wga3.usb.port", "" + port );
        Wga3Hardware hw = new Wga3Hardware( null, null );
        hw.openWga3_USB();
        return hw;
    }

    @Test
    void measuringOverBluetoothShowsTheBoxValuesAndReadsItsMessages() throws Exception
    {
        Wga3Hardware hw = bluetooth( GOOD );
        try
        {
            // Before measuring is started, the box reports no measurement values.
            assertFalse( new DetailsBStatus( hw.getBMesswerte().bStatus ).messwerteVorhanden );
            assertTrue( new DetailsBStatus( hw.bStartStop( true ).bStatus ).messbetriebGestartet );
            BMesswerte m = hw.getBMesswerte();
            assertTrue( new DetailsBStatus( m.bStatus ).messwerteVorhanden );
            assertEquals( 0.125, m.getCo(), 1e-9 );
            assertEquals( 14.65, m.getCo2(), 1e-9 );
            // Expected corrected CO is 10 times CO over CO plus CO2: 0.125 + 14.65 = 14.775, so
            // 1.25 / 14.775 ≈ 0.0846. With factor 15 it is 1.875 / 14.775 ≈ 0.1269.
            assertEquals( 10 * 0.125 / 14.775, m.getCo_Corr2(), 1e-9 );
            assertEquals( 15 * 0.125 / 14.775, m.getCo_Corr4(), 1e-9 );
            assertEquals( 1.012, m.getLambda(), 1e-9 );
            assertEquals( 87.5, m.getMotTemp(), 1e-9 );

            // Passes the message count and status words to err, which collects the box messages.
            // They are sorted because their order is not asserted. The next read reports a count
            // of 0, so the messages are fetched once.
            hw.err.updateStatus( m.meldFehlZ, m.status, m.bStatus );
            int[] errors = hw.err.getErrors();
            Arrays.sort( errors );
            assertArrayEquals( new int[] { 146, 600 }, errors );
            assertEquals( 0, hw.getBMesswerte().meldFehlZ );

            // Start and end of freezing set and clear the freezed flag in the returned status.
            assertTrue( new DetailsStatus( hw.bMesswerteEinfrieren( Wga3Hardware.EINFRIEREN_Start ).status ).freezed );
            assertFalse( new DetailsStatus( hw.bMesswerteEinfrieren( Wga3Hardware.EINFRIEREN_Ende ).status ).freezed );
            hw.bStartStop( false );
            assertFalse( new DetailsBStatus( hw.getBMesswerte().bStatus ).messwerteVorhanden );
        }
        finally
        {
            hw.closeWga3();
        }
        bluetooth( GOOD ).closeWga3(); // the same box again: the first link must have been closed
    }

    /**
     * Tries up to 40 times, 100 ms apart (about 4 seconds), enough for the boxes' one-second
     * procedures. Returns the first status with any bit of doneMask set, and otherwise fails the
     * test.
     */
    static int poll( java.util.concurrent.Callable<Integer> status, int doneMask ) throws Exception
    {
        for( int i = 0; i < 40; i++ )
        {
            int s = status.call();
            if( (s & doneMask) != 0 )
                return s;
            Thread.sleep( 100 );
        }
        throw new AssertionError( "no result" );
    }

    @Test
    void nullCalibrationAndLeakTestOverUsbEndOk() throws Exception
    {
        Wga3Hardware hw = usb( GOOD_USB );
        try
        {
            NullJustierung n = hw.nullgasKontroll( Wga3Hardware.NULL_KALIBRATION_Start );
            assertTrue( new DetailsNullgasStatus( n.status ).nullgasKallibrationLaeuft );
            // Calling with 0 is used here only to read progress.
            int s = poll( () -> hw.nullgasKontroll( 0 ).status, 0x72 );
            assertTrue( new DetailsNullgasStatus( s ).nullgasKallibrationOk );

            // The leak test runs in two steps: Start waits for the seal to be fitted, and Continue
            // starts the test itself.
            assertTrue( new DetailsLecktestStatus( hw.lecktestKontroll( Wga3Hardware.LECKTEST_Start ).status ).lecktestWarteAbdichtungAnbringen );
            assertTrue( new DetailsLecktestStatus( hw.lecktestKontroll( Wga3Hardware.LECKTEST_Continue ).status ).lecktestLaeuft );
            s = poll( () -> hw.lecktestKontroll( 0 ).status, 0x72 );
            assertTrue( new DetailsLecktestStatus( s ).lecktestOk );
        }
        finally
        {
            hw.closeWga3();
        }
    }

    @Test
    void failingCalibrationLeakTestAndHcResidueReportTheirErrors() throws Exception
    {
        Wga3Hardware hw = usb( FAILING_USB );
        try
        {
            hw.nullgasKontroll( Wga3Hardware.NULL_KALIBRATION_Start );
            // After the error is reported, Stop ends the calibration before the leak test begins.
            assertTrue( new DetailsNullgasStatus( poll( () -> hw.nullgasKontroll( 0 ).status, 0x72 ) ).nullgasKallibrationError1 );
            hw.nullgasKontroll( Wga3Hardware.NULL_KALIBRATION_Stop );

            hw.lecktestKontroll( Wga3Hardware.LECKTEST_Start );
            hw.lecktestKontroll( Wga3Hardware.LECKTEST_Continue );
            DetailsLecktestStatus leak = new DetailsLecktestStatus( poll( () -> hw.lecktestKontroll( 0 ).status, 0x72 ) );
            // A failed leak test reports that pressure was not held and asks for the seal to be
            // removed. The B status then flags the leak test as not ok.
            assertTrue( leak.lecktestErrorDruckHalten && leak.lecktestWarteAbdichtungEntfernen );
            assertTrue( new DetailsBStatus( hw.getBMesswerte().bStatus ).lecktestNichtOk );

            hw.hcRestKontroll( Wga3Hardware.HCREST_Start );
            // HC residue is polled with its own mask. The reported hc matches hcrest.hc from the
            // box properties.
            assertTrue( new DetailsHcRueckstandStatus( poll( () -> hw.hcRestKontroll( 0 ).status, 0x32 ) ).hcRueckstandError );
            assertEquals( 35, hw.hcRestKontroll( 0 ).hc );
        }
        finally
        {
            hw.closeWga3();
        }
    }

    /** A box on the USB pipe that reads requests and answers with the given bytes, or not at all. */
    static int fakeBox( byte[] answer ) throws Exception
    {
        // Port 0 lets the system pick a free port, which is returned for usb to connect to.
        ServerSocket server = new ServerSocket( 0 );
        Thread t = new Thread( () -> {
            try
            {
                for( ;; )
                {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    new Thread( () -> {
                        try
                        {
                            // Sends the answer once no more request bytes are buffered, so a
                            // request that arrives in one piece gets one answer. With answer null
                            // the box stays silent.
                            while( in.read() >= 0 )
                                if( answer != null && in.available() == 0 )
                                    s.getOutputStream().write( answer );
                        }
                        catch( Exception e )
                        {
                        }
                    } ).start();
                }
            }
            catch( Exception e )
            {
            }
        } );
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        t.setDaemon( true );
        t.start();
        return server.getLocalPort();
    }

    @Test
    void aSilentBoxTimesOutAndABadBlockIsRefused() throws Exception
    {
        Wga3Hardware silent = usb( fakeBox( null ) );
        // No answer at all ends in ERR_SERIAL_TIMEOUT.
        assertEquals( Wga3Exception.ERR_SERIAL_TIMEOUT, assertThrows( Wga3Exception.class, silent::getStatus ).getErrCode() );
        silent.closeWga3();

        // First byte 0x55 instead of STX (2), so the block is refused as inconsistent.
        Wga3Hardware garbage = usb( fakeBox( new byte[] { 0x55, 1, 0, 0, 0, 0, 0 } ) );
        Wga3Exception e = assertThrows( Wga3Exception.class, garbage::getStatus );
        assertEquals( Wga3Exception.ERR_DATA_NOT_CONSISTENT, e.getErrCode() );
        assertEquals( "Leading STX (chr 2) not found in data block", e.getMessage() );
        garbage.closeWga3();

        // This block starts with STX and passes that check, but is refused for its length.
        Wga3Hardware shortLength = usb( fakeBox( new byte[] { 2, 9, 0, 0, 0, 0, 0 } ) );
        assertEquals( "Invalid data length", assertThrows( Wga3Exception.class, shortLength::getStatus ).getMessage() );
        shortLength.closeWga3();
    }
}
