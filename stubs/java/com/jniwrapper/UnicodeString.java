/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A zero-terminated UTF-16 string. */
public class UnicodeString extends Parameter
{
    private String value;

    public UnicodeString( String value )
    {
        this.value = value;
    }

    public UnicodeString( String value, int maxLength )
    {
        this.value = value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }
}
