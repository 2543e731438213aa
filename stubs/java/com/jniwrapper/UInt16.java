/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** An unsigned 16-bit integer. */
public class UInt16 extends Parameter
{
    private long value;

    public void setValue( long value )
    {
        this.value = value & 0xffffL;
    }

    public long getValue()
    {
        return this.value;
    }
}
