/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** An unsigned 32-bit integer; a negative int is kept as its unsigned value. */
public class UInt32 extends Parameter
{
    private long value;

    public UInt32()
    {
    }

    public UInt32( long value )
    {
        setValue( value );
    }

    public void setValue( long value )
    {
        this.value = value & 0xffffffffL;
    }

    public long getValue()
    {
        return this.value;
    }
}
