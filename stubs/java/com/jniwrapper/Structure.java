/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A native structure made of the members given to init, in memory order. */
public class Structure extends Parameter
{
    Parameter[] members = new Parameter[0];

    protected void init( Parameter[] members )
    {
        this.members = members;
    }
}
