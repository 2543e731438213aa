/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A value passed to or returned from a native function. */
public abstract class Parameter
{
}
