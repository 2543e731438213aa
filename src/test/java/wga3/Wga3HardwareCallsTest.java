/*
 * Runs the remaining Wga3Hardware calls against one box process, preset with date, time,
 * parameters, configuration parameter 285, two software versions, a leak test date and an rpm
 * value. All tests share a single Bluetooth connection that is opened in open and closed in close.
 * Tests write values and read them back, run the rpm, flushing and test-gas commands, and check
 * that the box refuses bad values. The watchdog test pauses the box process with the kill command
 * and checks that a late answer is not matched to the next request.
 */
package wga3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Devices;

/**
 * The remaining Wga3Hardware calls, as wga3.Wga3Hardware_Testprogramm, wga3.Wga3Hardware_Test and
 * drareno.DisableServiceCheck make them, against the box stand-in over Bluetooth.
 */
class Wga3HardwareCallsTest
{
    /**
     * Shared by all tests, so values one test writes to the box stay there for the others.
     */
    static Wga3Hardware hw;
    static Process box;

    @BeforeAll
    static void open() throws Exception
    {
        // Each property is one key=value line of the box's properties file.
        box = Devices.device( "standin.Wga3Box", "00AA00000003", 7303, "date=16.12.2026", "time=12:00:00", "drehpara=1,2,4,1",
                "bpara=3500,1400,2000,0", "cfg.285=1;;3", "softversion.65=102003;01.10.2026;10:00:00", "softversion.33=300100;;",
                "leaktest.date=01.12.2026", "rpm=820" );
        hw = Wga3BoxJobsTest.bluetooth( "00AA00000003" );
    }

    @AfterAll
    static void close() throws Exception
    {
        hw.closeWga3();
    }

    @Test
    void setValuesAreReadBack() throws Exception
    {
        // The source constant is expected to read back as erfassungSystem 3, with the other fields
        // unchanged.
        hw.setDrehPara( new DrehPara( DrehPara.QUELLE_TdTn_DC, 1, 6, -2 ) );
        DrehPara d = hw.getDrehPara();
        assertArrayEquals( new int[] { 3, 1, 6, -2 }, new int[] { d.erfassungSystem, d.arbeitsweise, d.zylinder, d.faktor } );
        // The rpm parameters are a separate set: writing 2 cylinders there leaves getDrehPara at
        // 6.
        hw.setDrehzahlParameter( new DrehPara( 0, 2, 2, 1 ) );
        assertEquals( 2, hw.getDrehzahlParameter().zylinder );
        assertEquals( 6, hw.getDrehPara().zylinder );

        BPara b = hw.getBPara();
        assertEquals( 3500, b.pruefgasCo );
        // Read-modify-write: one field is changed and the whole BPara is written back.
        b.pruefgasCo = 4000;
        hw.setBPara( b );
        assertEquals( 4000, hw.getBPara().pruefgasCo );

        hw.setKanalMode( Wga3Hardware.KANAL_MODE_2Kanal );
        assertEquals( Wga3Hardware.KANAL_MODE_2Kanal, hw.getKanalMode() );
        assertEquals( "16.12.2026", hw.getDatum() );
        hw.setDatum( "24.12.2026" );
        assertEquals( "24.12.2026", hw.getDatum() );
        hw.setZeit( "08:15:30" );
        assertEquals( "08:15:30", hw.getZeit() );
        hw.setHCLimit( 30 );
        assertEquals( 30, hw.getHCLimit() );
        hw.setDrucker( true );
        assertTrue( hw.getDrucker() );
        assertEquals( "01.12.2026", hw.getLeaktestDate() );
        hw.setLeaktestDate( "15.12.2026" );
        assertEquals( "15.12.2026", hw.getLeaktestDate() );
        // invalidateLeaktest sets the leak-test-required flag and resetLeaktest clears it.
        hw.invalidateLeaktest();
        assertTrue( new DetailsBStatus( hw.getStatus().bStatus ).lecktestErforderlich );
        hw.resetLeaktest();
        assertFalse( new DetailsBStatus( hw.getStatus().bStatus ).lecktestErforderlich );
    }

    @Test
    void serviceCheckFlagIsSetInParameter285() throws Exception
    {
        // the sequence drareno.DisableServiceCheck runs behind its challenge
        CfgPara param = hw.getCfgPara( 0x11d );
        assertEquals( 3, param.nWert );
        param.nWert |= 0x40;
        hw.setCfgPara( param );
        assertEquals( 0x43, hw.getCfgPara( 285 ).nWert );
        // The block read back carries its parameter number in nr.
        assertEquals( 285, hw.getCfgPara( 285 ).nr );
    }

    @Test
    void softwareVersionsOfEachPart() throws Exception
    {
        // The box reports one entry, for part 65. Its version 102003 is shown as 1.02.003, and
        // 300100 below as 3.00.100.
        SoftwareVersion[] v = hw.getSoftVersion( Wga3Hardware.SOFTVERSION_Messgeraetetreiber );
        assertEquals( 1, v.length );
        assertEquals( 65, v[0].teil );
        assertEquals( "1.02.003", v[0].getVersionAsString() );
        assertEquals( "01.10.2026", v[0].datum );
        assertEquals( "3.00.100", hw.getSoftVersion( Wga3Hardware.SOFTVERSION_Anwendungssoftware )[0].getVersionAsString() );
        // Part number 1 is refused with ERR_INVALID_PARAMETER.
        assertEquals( Wga3Exception.ERR_INVALID_PARAMETER, assertThrows( Wga3Exception.class, () -> hw.getSoftVersion( 1 ) ).getErrCode() );
    }

    @Test
    void rpmTemperatureFlushingAndTestGas() throws Exception
    {
        assertTrue( new DetailsStatus( hw.rpmTempStartStop( true ).status ).rpmTempRunning );
        // 820 is the rpm preset in the box properties.
        assertEquals( 820, hw.getRpmTempMesswerte().rpm );
        assertFalse( new DetailsStatus( hw.rpmTempStartStop( false ).status ).rpmTempRunning );
        assertTrue( new DetailsBStatus( hw.spuelenKontroll( Wga3Hardware.SPUELEN_Start ).bStatus ).geraetSpuelt );
        assertFalse( new DetailsBStatus( hw.spuelenKontroll( Wga3Hardware.SPUELEN_Stop ).bStatus ).geraetSpuelt );
        assertTrue( new DetailsPruefgasJustierungStatus( hw.pruefgasKontroll( Wga3Hardware.PRUEFGAS_Start ).status ).wartePruefgasAnschliessen );
        Pruefgas gas = hw.pruefgasKontroll( Wga3Hardware.PRUEFGAS_Continue );
        assertTrue( new DetailsPruefgasJustierungStatus( gas.status ).pruefgasJustierungOk );
        // The adjusted CO2 is expected to equal the test-gas CO2 stored in BPara.
        assertEquals( hw.getBPara().pruefgasCo2, gas.co2 );
    }

    @Test
    void anAnswerLaterThanTheWatchdogIsNotTakenForTheNext() throws Exception
    {
        String time = hw.getZeit();
        // SIGSTOP freezes the box process so that getDatum times out. After SIGCONT the late date
        // answer must be discarded, so both later time reads return the time read first.
        new ProcessBuilder( "kill", "-STOP", "" + box.pid() ).start().waitFor();
        assertEquals( Wga3Exception.ERR_SERIAL_TIMEOUT, assertThrows( Wga3Exception.class, hw::getDatum ).getErrCode() );
        new ProcessBuilder( "kill", "-CONT", "" + box.pid() ).start().waitFor();
        assertEquals( time, hw.getZeit() );
        assertEquals( time, hw.getZeit() );
    }

    @Test
    void theBoxRefusesValuesItCannotTake() throws Exception
    {
        // 31 February does not exist, and the box refuses the value.
        Wga3Exception e = assertThrows( Wga3Exception.class, () -> hw.setDatum( "31.02.2026" ) );
        assertTrue( e.getMessage().endsWith( "WGA3 detected invalid parameter value" ), e.getMessage() );
        // The group "12345678901" has 11 characters, one more than the limit the message names.
        assertEquals( "setFehler - Invalid gruppe, length >10", assertThrows( Wga3Exception.class,
                () -> hw.setFehler( new Meldungen( 1, "12345678901", "", "" ) ) ).getMessage() );
    }

    @Test
    void aShortAnswerIsRefusedByItsLayout() throws Exception
    {
        // The reply to every request is a parameter block built by ParameterDataBlock with only
        // two data bytes. It is refused with ERR_INVALID_DATA_LENGTH.
        byte[] ergebnis = new ParameterDataBlock( 0xE1, 0x60, new byte[] { 0, 0 } ).writeToBoxStream();
        Wga3Hardware shortAnswer = Wga3BoxJobsTest.usb( Wga3BoxJobsTest.fakeBox( ergebnis ) );
        try
        {
            Wga3Exception e = assertThrows( Wga3Exception.class, shortAnswer::getStatus );
            assertEquals( Wga3Exception.ERR_INVALID_DATA_LENGTH, e.getErrCode() );
        }
        finally
        {
            shortAnswer.closeWga3();
        }
    }
}
