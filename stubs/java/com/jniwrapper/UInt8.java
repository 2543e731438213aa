/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** An unsigned 8-bit integer. */
public class UInt8 extends Parameter
{
    private long value;

    public UInt8()
    {
    }

    public UInt8( byte value )
    {
        this.value = value & 0xffL;
    }

    public long getValue()
    {
        return this.value;
    }
}
