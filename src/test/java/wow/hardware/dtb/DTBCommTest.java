/*
 * Tests DTBComm over two kinds of link. port gives a Bluetooth URL for a DTBBoard device that
 * Devices.device registers at an address, and memoryLine loads properties into BoardOnMemoryLine
 * for an in-JVM board used by the flashing tests. BOARD is the common board description, and with
 * appends extra properties to it. The ordered tests cover a refused flash, a flash with verify,
 * channel queries with interval callbacks, and refused commands with a board that disappears. The
 * emulation test has no @Order and so runs after them.
 */
package wow.hardware.dtb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Devices;
import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * DTBComm against the board stand-in, over the Bluetooth driver and the emulator, and for flashing
 * on an in-memory line. The first two tests come first: DTBComm checks for a firmware update only
 * until one open has passed it.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class DTBCommTest
{
    /**
     * Version 1.0, channels 2 to 5 with texts for 2 and 4, and fixed timeticks, cap, temperature,
     * adc samples and status bytes that the tests read back.
     */
    static final String[] BOARD = { "version=1.0", "channels=2,3,4,5", "channel.2.text=TN/TD", "channel.4.text=CAP",
            "timeticks=585366", "cap=820", "temperature=875", "adc=512,530,548", "status=7,3,55,66" };

    /**
     * The single port data entry is a btspp URL on channel 1 with authentication, master and
     * encryption off, opened through the desktop BluetoothCommunicationDriver.
     */
    static SerialPortInfo port( String address )
    {
        return new SerialPortInfo( 8, address, new String[] { "btspp://" + address + ":1;authenticate=false;master=false;encrypt=false" },
                BluetoothCommunicationDriver.class );
    }

    static String[] with( String... more )
    {
        List<String> all = new ArrayList<>( List.of( BOARD ) );
        all.addAll( List.of( more ) );
        return all.toArray( new String[0] );
    }

    static String archive() throws Exception
    {
        // The sample archive is copied to a temporary file that is deleted on exit, so DTBComm is
        // given a copy rather than the file under samples.
        File f = File.createTempFile( "DTB_UPDATE", ".zip" );
        f.deleteOnExit();
        Files.copy( Paths.get( "samples/dtb/DTB_UPDATE.zip" ), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
        return f.getPath();
    }

    static SerialPortInfo memoryLine( String... properties ) throws Exception
    {
        // Cleared first so nothing carries over from an earlier open; joining with newlines gives
        // Properties.load one key=value per line.
        BoardOnMemoryLine.board.clear();
        BoardOnMemoryLine.board.load( new java.io.StringReader( String.join( "\n", properties ) ) );
        return new SerialPortInfo( 1, "memory", new String[0], BoardOnMemoryLine.class );
    }

    @Test
    @Order( 1 )
    void aBoardThatNeedsFlashingWithNoUpdateArchiveIsRefused() throws Exception
    {
        // An empty archive path gives DTBComm no update, so a board with needs.flash=1 cannot be
        // opened.
        DTBException e = assertThrows( DTBException.class, () -> new DTBComm( "" ).openCommunication( memoryLine( with( "needs.flash=1" ) ), error -> {} ) );
        assertTrue( e.getMessage().startsWith( "Hardware needs flash but update not found" ), e.getMessage() );
    }

    @Test
    @Order( 2 )
    void openSynchronisesAndFlashesANewerFirmwareWithVerify() throws Exception
    {
        DTBComm dtb = new DTBComm( archive() );
        // The board reports version 1.0 and the archive holds 2.1, so the open flashes the board
        // before returning.
        dtb.openCommunication( memoryLine( BOARD ), error -> {} );
        try
        {
            SystemInfo info = dtb.getSystemInfo();
            assertEquals( "2.1", info.applicationVersionMajor + "." + info.applicationVersionMinor );
            Pic24ProgramMemory update = dtb.getFlashUpdate();
            // Page 2 read back from the board has to match the same page in the update.
            assertTrue( update.compareFlashDataForPage( 2, dtb.readFlashPage( (byte)2 ) ) );
            assertTrue( dtb.getVersion().startsWith( "2.1 " ) );
        }
        finally
        {
            dtb.closeCommunication();
        }
    }

    @Test
    @Order( 3 )
    void channelsTheirConfigurationsAndSamples() throws Exception
    {
        Devices.device( "standin.DTBBoard", "00BB00000003", 0, BOARD );
        DTBComm dtb = new DTBComm( "" );
        dtb.openCommunication( port( "00BB00000003" ), error -> {} );
        try
        {
            // Channel 0 is listed ahead of the configured channels 2 to 5 and is configured as the
            // mainboard.
            assertArrayEquals( new byte[] { 0, 2, 3, 4, 5 }, dtb.getChannels() );
            assertTrue( dtb.getChannelConfig( (byte)0 ) instanceof DTBChannelInfo_Mainboard );
            assertEquals( "TN/TD", ((DTBChannelInfo_UniTNTD)dtb.getChannelConfig( (byte)2 )).getText() );
            // Channels 3 and 5 have no text property, and their IDs equal their channel numbers.
            assertEquals( 3, ((DTBChannelInfo_Trigger)dtb.getChannelConfig( (byte)3 )).getID() );
            assertEquals( "CAP", ((DTBChannelInfo_CAP)dtb.getChannelConfig( (byte)4 )).getText() );
            assertEquals( 5, ((DTBChannelInfo_Temperatur)dtb.getChannelConfig( (byte)5 )).getID() );
            // getImage returns the board's three adc samples in order.
            assertArrayEquals( new int[] { 512, 530, 548 }, dtb.getImage( (byte)2 ) );
            assertArrayEquals( new byte[] { 7, 3, 55, 66 }, dtb.getStatus() );

            // The futures carry values out of the callback thread; get with a 5 s timeout fails
            // the test if no callback comes.
            CompletableFuture<int[]> adcN = new CompletableFuture<>();
            CompletableFuture<Integer> temperature = new CompletableFuture<>();
            DTBIntervalCallback cb = new DTBIntervalCallback()
            {
                public void setTimeticksValues( int channel, int number, int value ) {}
                public void setAdcValues( int channel, int number, int value ) {}
                public void setAdcNValues( int channel, int number, int count, int[] data ) { adcN.complete( data ); }
                public void setTemperatureValues( int channel, int number, int value ) { temperature.complete( value ); }
                public void setCapValues( int channel, int number, int value ) {}
            };
            // With (short)2 as the third argument, the callback receives 512 and 530, the first
            // two of the board's three samples.
            assertTrue( dtb.startIntervalAdcN( (byte)2, (short)5, (short)2, cb ) );
            assertArrayEquals( new int[] { 512, 530 }, adcN.get( 5, TimeUnit.SECONDS ) );
            assertTrue( dtb.stopIntervalAdcN( (byte)2 ) );
            assertTrue( dtb.startIntervalTemperature( (byte)5, (short)5, (byte)0, cb ) );
            // The raw 875 arrives here, unlike the 87.5 that DTBAUInterface reports.
            assertEquals( 875, temperature.get( 5, TimeUnit.SECONDS ) );
            assertTrue( dtb.stopIntervalTemperature( (byte)5 ) );
        }
        finally
        {
            dtb.closeCommunication();
        }
    }

    @Test
    @Order( 4 )
    void refusedCommandsAndALostBoard() throws Exception
    {
        // The returned Process lets the test end the board later; lost is completed by the error
        // callback.
        Process board = Devices.device( "standin.DTBBoard", "00BB00000004", 0, BOARD );
        CompletableFuture<DTBException> lost = new CompletableFuture<>();
        DTBComm dtb = new DTBComm( "" );
        dtb.openCommunication( port( "00BB00000004" ), lost::complete );

        // Trigger gain is accepted on channel 3, but the same call on channel 4, configured as
        // CAP, is refused.
        assertTrue( dtb.setTrgGain( (byte)3, (byte)12 ) );
        DTBException wrongChannel = assertThrows( DTBException.class, () -> dtb.setTrgGain( (byte)4, (byte)12 ) );
        assertEquals( DTBException.ERR_STATUS_ERROR, wrongChannel.getError() );
        assertTrue( wrongChannel.getMessage().startsWith( "not on this channel" ), wrongChannel.getMessage() );
        // Cap intervals are refused on channel 2 as the wrong channel, while on channel 4 the
        // value 13 fails as a parameter instead.
        assertEquals( DTBException.ERR_STATUS_ERROR, assertThrows( DTBException.class,
                () -> dtb.startIntervalCap( (byte)2, (short)10, (byte)4, null ) ).getError() );
        assertEquals( DTBException.ERR_PARAMETER, assertThrows( DTBException.class,
                () -> dtb.startIntervalCap( (byte)4, (short)10, (byte)13, null ) ).getError() );
        assertEquals( DTBException.ERR_STATUS_ERROR, assertThrows( DTBException.class,
                () -> dtb.setTimebase( (byte)2, (byte)9 ) ).getError() );

        // Killing the board process drops the link; the error callback has to report
        // ERR_COMMUNICATION within 10 s, and closing afterwards must not hang.
        board.destroy();
        DTBException e = lost.get( 10, TimeUnit.SECONDS );
        assertEquals( DTBException.ERR_COMMUNICATION, e.getError() );
        assertNotNull( e.getMessage() );
        assertTimeoutPreemptively( Duration.ofSeconds( 10 ), dtb::closeCommunication );
    }

    @Test
    void emulationSwitchedOnAfterConstructionAnswersFromTheEmulator() throws Exception
    {
        DTBComm emulated = new DTBComm( "" );
        // Emulation is switched on after the constructor has run; the command and check_comms then
        // succeed without any link being opened.
        emulated.setEmu( true );
        emulated.comms_send_command( DTBComm.MAINBOARD, DTBComm.GET_CHANNELS, null );
        assertDoesNotThrow( emulated::check_comms );
    }
}
