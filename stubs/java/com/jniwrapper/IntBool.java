/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A Windows BOOL. */
public class IntBool extends Parameter
{
    boolean value;

    public IntBool()
    {
    }

    public IntBool( boolean value )
    {
        this.value = value;
    }

    public boolean getBooleanValue()
    {
        return this.value;
    }
}
