/*
 * Runs DTBAUInterface against DTBBoard devices registered at Bluetooth addresses. It reads rpm
 * from three trigger sources and a temperature, and checks that a temperature comes again after a
 * lost link is closed and reopened. It also checks that setParameters refuses a wrong count or
 * value. rpm polls because a value is only there some time after the trigger source is set.
 */
package wow.hardware.dtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import standin.Devices;

class DTBAUInterfaceTest
{
    /**
     * Fourteen key=value pairs separated by semicolons; the refusal test below shows that fewer
     * pairs are rejected.
     */
    static final String PARAMETERS = "triggerGain=12;triggerLevel=4;triggerHold=1;impulse=4;adc=0;adc_dc=0;adc_filter=0;adc_gain=1;adc_gnd=0;adc_offset=0;timebase=10;trigger=0;rpmTimeout=1000;temperatureTimeout=2000";

    /**
     * Polls every 100 ms for up to 5 s until getRPM is no longer 0x80000000, which the loop treats
     * as not yet known, and returns that same value if none came.
     */
    static int rpm( DTBAUInterface dtb ) throws Exception
    {
        for( int i = 0; i < 50; i++ )
        {
            Thread.sleep( 100 );
            if( dtb.getRPM() != 0x80000000 )
                return dtb.getRPM();
        }
        return 0x80000000;
    }

    @Test
    void rpmFromEachTriggerSourceAndTemperature() throws Exception
    {
        Devices.device( "standin.DTBBoard", "00BB00000005", 0, "channels=2,3,4,5", "timeticks=585366", "cap=820", "temperature=875" );
        DTBAUInterface dtb = new DTBAUInterface( "" );
        dtb.open( DTBCommTest.port( "00BB00000005" ) );
        try
        {
            dtb.setParameters( PARAMETERS );
            dtb.setTriggerSource( DTBAUInterface.TRIGGER_SOURCE_BATTERY );
            // The expected 820 equals the board's cap=820 setting.
            assertEquals( 820, rpm( dtb ) );
            // 120 / (62.5 ns * 585366 ticks * 4 impulses)
            dtb.setTriggerSource( DTBAUInterface.TRIGGER_SOURCE_TRIGGERCLAMB );
            // Worked: 62.5 ns × 585366 = 36.585 ms, × 4 = 146.34 ms, and 120 / 0.14634 s ≈ 819.99,
            // which the assertion expects as 819.
            assertEquals( 819, rpm( dtb ) );
            dtb.setParameters( PARAMETERS.replace( "impulse=4", "impulse=2" ) );
            dtb.setTriggerSource( DTBAUInterface.TRIGGER_SOURCE_TNTD );
            // With impulse=2 the period halves and 120 / 0.073171 s ≈ 1639.99, so 1640 is expected
            // within a tolerance of 1.
            assertEquals( 1640, rpm( dtb ), 1 );
            // The first call starts the reading; after the pause the board's temperature=875 comes
            // back as 875 / 10 = 87.5.
            dtb.getTemperature();
            Thread.sleep( 1500 );
            assertEquals( 87.5, dtb.getTemperature(), 1e-9 );
        }
        finally
        {
            dtb.close();
        }
    }

    @Test
    void temperatureComesAgainAfterALostLinkIsClosedAndReopened() throws Exception
    {
        Devices.device( "standin.DTBBoard", "00BB00000006", 0, "channels=5", "temperature=875" );
        DTBAUInterface dtb = new DTBAUInterface( "" );
        dtb.open( DTBCommTest.port( "00BB00000006" ) );
        dtb.setParameters( PARAMETERS );
        dtb.getTemperature();
        // setError marks the link as lost before close, so the reopen below has to bring readings
        // back.
        dtb.setError( new DTBException( "communication lost", 0, 3 ) );
        dtb.close();
        dtb.open( DTBCommTest.port( "00BB00000006" ) );
        try
        {
            dtb.getTemperature();
            // 2.5 s is longer than the temperatureTimeout of 2000 in PARAMETERS.
            Thread.sleep( 2500 );
            assertEquals( 87.5, dtb.getTemperature(), 1e-9 );
        }
        finally
        {
            dtb.close();
        }
    }

    @Test
    void parametersWithAWrongCountOrValueAreRefused()
    {
        DTBAUInterface dtb = new DTBAUInterface( "" );
        // Two pairs instead of fourteen fail on the count, and "four" for impulse fails as a
        // value; both give ERR_PARAMETER without any open.
        assertEquals( DTBAUInterfaceException.ERR_PARAMETER, assertThrows( DTBAUInterfaceException.class,
                () -> dtb.setParameters( "triggerGain=12;triggerLevel=4" ) ).getError() );
        assertEquals( DTBAUInterfaceException.ERR_PARAMETER, assertThrows( DTBAUInterfaceException.class,
                () -> dtb.setParameters( PARAMETERS.replace( "impulse=4", "impulse=four" ) ) ).getError() );
    }
}
