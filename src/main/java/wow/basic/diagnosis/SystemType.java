/*
 * Defines string identifiers for vehicle diagnosis systems, grouped into families by their
 * prefixes: parallel KWP, EOBD, serial, blink and manual, plus three service-reset variants. Every
 * value is distinct, so a system can be told apart by comparing its string with equals. As
 * interface fields they are implicitly public, static and final, and as compile-time String
 * constants they are inlined into the code that reads them.
 */
package wow.basic.diagnosis;

/**
 * An implementing class can use these names without the SystemType prefix; other code writes
 * SystemType.SYSTEM_... or uses a static import.
 */
public interface SystemType {
    //vehicle diagnosis with "old"-data structure
    //-------------------------------------------
    //-parallel KWP
    final static String   SYSTEM_none                                 = "none";
    /**
     * In the parallel, EOBD, blink and manual families, each value is the constant name without
     * SYSTEM_. The service-reset values and the serial cockpit entry do not follow that pattern.
     */
    final static String   SYSTEM_parallel_diagnosis_engine            = "parallel_diagnosis_engine";
    final static String   SYSTEM_parallel_diagnosis_ignition          = "parallel_diagnosis_ignition";
    final static String   SYSTEM_parallel_diagnosis_airconditioning   = "parallel_diagnosis_airconditioning";
    final static String   SYSTEM_parallel_diagnosis_gearbox           = "parallel_diagnosis_gearbox";
    final static String   SYSTEM_parallel_diagnosis_breaking          = "parallel_diagnosis_breaking";
    //-EOBD
    final static String   SYSTEM_eobd_diagnosis_engine                = "eobd_diagnosis_engine";
    //-blink service reset
    final static String   SYSTEM_blink_diagnosis_service_reset        = "blink_service_reset";
    //-serial service reset
    final static String   SYSTEM_serial_diagnosis_service_reset       = "serial_service_reset";
    //-manual service reset
    final static String   SYSTEM_manual_diagnosis_service_reset       = "manual_service_reset";


    //vehicle diagnosis with new serial version-tree structure
    //--------------------------------------------------------
    //-serial KWP system
    final static String   SYSTEM_serial_diagnosis_engine              = "serial_diagnosis_engine";
    /**
     * Together with the engine entry above, every value in this family starts with
     * serial_diagnosis_. No parallel, blink, manual or service-reset value starts that way, so a
     * startsWith test on that prefix picks out exactly this family.
     */
    final static String   SYSTEM_serial_diagnosis_ignition            = "serial_diagnosis_ignition";
    final static String   SYSTEM_serial_diagnosis_breaking            = "serial_diagnosis_breaking";
    final static String   SYSTEM_serial_diagnosis_instrument          = "serial_diagnosis_instrument";
    /**
     * The value is serial_diagnosis_chassis, so a lookup by string finds this constant under that
     * text and not under a cockpit name.
     */
    final static String   SYSTEM_serial_diagnosis_cockpit             = "serial_diagnosis_chassis";
    final static String   SYSTEM_serial_diagnosis_airconditioning     = "serial_diagnosis_airconditioning";
    final static String   SYSTEM_serial_diagnosis_gearbox             = "serial_diagnosis_gearbox";
    final static String   SYSTEM_serial_diagnosis_airbag              = "serial_diagnosis_airbag";
    final static String   SYSTEM_serial_diagnosis_traction            = "serial_diagnosis_traction";
    final static String   SYSTEM_serial_diagnosis_closingsystem       = "serial_diagnosis_closingsystem";
    final static String   SYSTEM_serial_diagnosis_carelectronic       = "serial_diagnosis_carelectronic";
    final static String   SYSTEM_serial_diagnosis_suspension          = "serial_diagnosis_suspension";
    final static String   SYSTEM_serial_diagnosis_antitheft           = "serial_diagnosis_antitheft";
    final static String   SYSTEM_serial_diagnosis_interior            = "serial_diagnosis_interior";
    final static String   SYSTEM_serial_diagnosis_wheelandsteering    = "serial_diagnosis_wheelandsteering";
    final static String   SYSTEM_serial_diagnosis_lightcontrol        = "serial_diagnosis_lightcontrol";
    final static String   SYSTEM_serial_diagnosis_radionavigation     = "serial_diagnosis_radionavigation";
    final static String   SYSTEM_serial_diagnosis_parkingaid          = "serial_diagnosis_parkingaid";
    final static String   SYSTEM_serial_diagnosis_clutch              = "serial_diagnosis_clutch";

    final static String   SYSTEM_serial_diagnosis_electronicalcontrol = "serial_diagnosis_electronicalcontrol";

    final static String   SYSTEM_serial_diagnosis_multiplex           = "serial_diagnosis_multiplex";
    final static String   SYSTEM_serial_diagnosis_scanmodules          = "serial_diagnosis_scanmodules";

    
    //vehicle diagnosis with new blink version-tree structure
    //-------------------------------------------------------
    final static String   SYSTEM_blink_diagnosis_engine               = "blink_diagnosis_engine";
    /**
     * The blink family repeats part of the serial list under a blink_diagnosis_ prefix, so equal
     * suffixes such as engine or airbag still give different strings in the two families.
     */
    final static String   SYSTEM_blink_diagnosis_ignition             = "blink_diagnosis_ignition";
    final static String   SYSTEM_blink_diagnosis_breaking             = "blink_diagnosis_breaking";
    final static String   SYSTEM_blink_diagnosis_instrument           = "blink_diagnosis_instrument";
    final static String   SYSTEM_blink_diagnosis_airconditioning      = "blink_diagnosis_airconditioning";
    final static String   SYSTEM_blink_diagnosis_gearbox              = "blink_diagnosis_gearbox";
    final static String   SYSTEM_blink_diagnosis_antitheft            = "blink_diagnosis_antitheft";
    final static String   SYSTEM_blink_diagnosis_airbag               = "blink_diagnosis_airbag";
    final static String   SYSTEM_blink_diagnosis_interior             = "blink_diagnosis_interior";
    final static String   SYSTEM_blink_diagnosis_traction             = "blink_diagnosis_traction";
    /**
     * The blink family has no entries for closingsystem, suspension or any of the serial entries
     * that follow them, so those systems have only a serial string.
     */
    final static String   SYSTEM_blink_diagnosis_carelectronic        = "blink_diagnosis_carelectronic";


    //vehicle diagnosis with new manual version-tree structure
    //-------------------------------------------------------
    final static String   SYSTEM_manual_diagnosis_engine              = "manual_diagnosis_engine";
}
