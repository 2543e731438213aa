/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A UTF-16 character. */
public class UnicodeChar extends Parameter
{
    char value;

    public char getValue()
    {
        return this.value;
    }
}
