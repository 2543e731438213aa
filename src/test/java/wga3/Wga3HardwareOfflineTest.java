/*
 * Checks Wga3Hardware on an instance that is never opened. Out-of-range arguments are refused with
 * ERR_INVALID_PARAMETER before the open state is looked at, and a valid call fails only because
 * the box is not open. Single status bits map to single NOX errors, clearing errors and warnings
 * from two threads finishes, and a USB open with no configured port fails with a fixed message.
 */
package wga3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * What Wga3Hardware decides before anything reaches a box.
 */
class Wga3HardwareOfflineTest
{
    /**
     * JUnit builds a new test instance for each method, so each test gets its own unopened
     * hardware object and its own error state.
     */
    private final Wga3Hardware hw = new Wga3Hardware( null, null );

    private static int code( org.junit.jupiter.api.function.Executable call )
    {
        return assertThrows( Wga3Exception.class, call ).getErrCode();
    }

    @Test
    void rangeChecksStopACallBeforeItIsSent()
    {
        // 13 in the third position and -3 in the fourth are refused, while 4 and -2 in the same
        // positions pass the checks in the not-open test below.
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, code( () -> hw.setDrehPara( new DrehPara( 1, 2, 13, 1 ) ) ) );
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, code( () -> hw.setDrehPara( new DrehPara( 1, 2, 4, -3 ) ) ) );
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, code( () -> hw.nullgasKontroll( 3 ) ) );
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, code( () -> hw.setDatum( "1.1.2020" ) ) );
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, code( () -> hw.getCfgPara( 331 ) ) );
    }

    @Test
    void aValidCallOnAClosedBoxIsNotOpen()
    {
        assertEquals( Wga3Exception.ERR_WGA3_IS_NOT_OPEN, code( () -> hw.setDrehPara( new DrehPara( 1, 2, 4, -2 ) ) ) );
    }

    @Test
    void eachNoxSensorErrorFollowsItsOwnStatusBit()
    {
        hw.err.updateStatus( 0, 0, 1 << 19 );
        assertArrayEquals( new int[] { Wga3ErrorsAndWarnings.WGA3_ERR_MB_NOX_SENSOR }, hw.err.getErrors() );
        // Each updateStatus replaces the error list: after bit 20 alone only the NOX data error is
        // left, not both.
        hw.err.updateStatus( 0, 0, 1 << 20 );
        assertArrayEquals( new int[] { Wga3ErrorsAndWarnings.WGA3_ERR_MB_NOX_DATA }, hw.err.getErrors() );
    }

    @Test
    void errorsAndWarningsAreClearedFromTwoThreadsAtOnce()
    {
        // If clearWarnings and clearErrors ever block each other, the preemptive timeout ends the
        // test after 20 seconds instead of hanging the run.
        assertTimeoutPreemptively( Duration.ofSeconds( 20 ), () -> {
            Thread warnings = new Thread( () -> {
                for( int i = 0; i < 100000; i++ )
                    hw.err.clearWarnings();
            } );
            warnings.start();
            for( int i = 0; i < 100000; i++ )
                hw.err.clearErrors();
            warnings.join();
        } );
    }

    @Test
    void usbOpenWithNoDeviceFindsNoDriver()
    {
        // The property is JVM-wide and Wga3UpdateServerTest sets it to a listening port, so it is
        // cleared first.
        System.clearProperty( "wga3.usb.port" );
        Wga3Exception e = assertThrows( Wga3Exception.class, hw::openWga3_USB );
        assertEquals( Wga3Exception.ERR_OPENING_USB_PORT, e.getErrCode() );
        assertEquals( "WGA3 USB Devicetreiber nicht gefunden!", e.getMessage() );
    }
}
