/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A native library; its functions are answered by Function. */
public class Library
{
    private final String name;

    public Library( String name )
    {
        this.name = name;
    }

    public Function getFunction( String name )
    {
        return new Function( this.name, name );
    }
}
