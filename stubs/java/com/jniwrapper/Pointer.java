/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A pointer to a parameter; Pointer.Void is the NULL pointer. */
public class Pointer extends Parameter
{
    final Parameter target;

    public Pointer( Parameter target )
    {
        this.target = target;
    }

    public static class Void extends Pointer
    {
        public Void()
        {
            super( null );
        }
    }
}
