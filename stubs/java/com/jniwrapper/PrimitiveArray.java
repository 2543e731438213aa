/*
 * Stand-in for JNIWrapper (not served): only the members that wga3.Wga3Communication and
 * wga3.rawstructures call. See Function for the Windows calls it answers.
 */
package com.jniwrapper;

/** A native array of parameters, or of bytes when made from a byte array. */
public class PrimitiveArray extends Parameter
{
    private Parameter[] elements;
    private byte[] bytes;

    public PrimitiveArray( Class elementType, int count )
    {
        this.elements = new Parameter[count];
    }

    public PrimitiveArray( Parameter prototype, int count )
    {
        this.elements = new Parameter[count];
        try
        {
            for( int i = 0; i < count; i++ )
                this.elements[i] = prototype.getClass().getDeclaredConstructor().newInstance();
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    public PrimitiveArray( byte[] bytes )
    {
        this.bytes = bytes;
    }

    public void setElement( int index, Parameter element )
    {
        this.elements[index] = element;
    }

    public Parameter getElement( int index )
    {
        return this.elements[index];
    }

    public int getElementCount()
    {
        return this.elements.length;
    }

    public byte[] getBytes()
    {
        return this.bytes;
    }

    public int getLength()
    {
        return this.bytes != null ? this.bytes.length : this.elements.length;
    }
}
