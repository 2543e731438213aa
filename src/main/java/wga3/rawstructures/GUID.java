package wga3.rawstructures;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;

import java.security.InvalidParameterException;

/**
 * Native GUID layout. The order of the fields in init() sets the memory order d1, d2, d3, d4.
 */
public class GUID extends Structure
{
	public UInt32 d1 = new UInt32();
	public UInt16 d2 = new UInt16();
	public UInt16 d3 = new UInt16();
	public PrimitiveArray d4 = new PrimitiveArray(UInt8.class, 8);
	
	public GUID()
	{
		// Every d4 slot gets a UInt8 so that the casts in getValueAsString find UInt8 elements.
		init( new Parameter[] { d1, d2, d3, d4 } );
		for (int i = 0; i < 8; i++)
			d4.setElement( i, new UInt8() );
	}

	public GUID( String guid)
	{
		init( new Parameter[] { d1, d2, d3, d4 } );
		for (int i = 0; i < 8; i++)
			d4.setElement( i, new UInt8() );
		
		this.setValue( guid );
	}
	
	
	/**
	 * Accepts only the 38-character braced form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}, with hex
	 * digits in either case. Any other shape throws InvalidParameterException.
	 */
	public void setValue(String value)
	{
		if ( value.length() != 38 )
			throw new InvalidParameterException("invalid guid length");
		if ( value.charAt(0) != '{' )
			throw new InvalidParameterException("missing '{' in guid at offset 0");

		String s = value.substring(1, 9);
		if ( !isHexDigits(s) )
			throw new InvalidParameterException("invalid hex digit in guid");
		// Parsed as long because eight hex digits can exceed Integer.MAX_VALUE. The cast keeps the
		// low 32 bits, so "FFFFFFFF" becomes -1.
		int d1 = (int) Long.parseLong(s, 16);
		if ( value.charAt(9) != '-' )
			throw new InvalidParameterException("missing '-' in guid at offset 9");
		
		s = value.substring(10, 14);
		if ( !isHexDigits(s) )
			throw new InvalidParameterException("invalid hex digit in guid");
		// The cast to short wraps values above 7FFF, so "FFFF" becomes -1.
		short d2 = (short) Integer.parseInt(s, 16);
		if ( value.charAt(14) != '-' )
			throw new InvalidParameterException("missing '-' in guid at offset 14");
		
		s = value.substring(15, 19);
		if ( !isHexDigits(s) )
			throw new InvalidParameterException("invalid hex digit in guid");
		short d3 = (short) Integer.parseInt(s, 16);
		if ( value.charAt(19) != '-' )
			throw new InvalidParameterException("missing '-' in guid at offset 19");

		// The first two d4 bytes come before the dash at offset 24. The other six follow it.
		byte[] d4 = new byte[8];
		s = value.substring(20, 22);
		if ( !isHexDigits(s) )
			throw new InvalidParameterException("invalid hex digit in guid");
		d4[0] = (byte) Integer.parseInt(s, 16);
		s = value.substring(22, 24);
		if ( !isHexDigits(s) )
			throw new InvalidParameterException("invalid hex digit in guid");
		d4[1] = (byte) Integer.parseInt(s, 16);
		
		if ( value.charAt(24) != '-' )
			throw new InvalidParameterException("missing '-' in guid at offset 24");
		
		// p takes the values 25, 27 ... 35, so the last pair ends just before the '}' at 37.
		int p = 25;
		for (int i = 2; i < 8; i++)
		{
			s = value.substring(p, p+2);
			if ( !isHexDigits(s) )
				throw new InvalidParameterException("invalid hex digit in guid");
			d4[i] = (byte) Integer.parseInt(s, 16);
			p += 2;
		}
		if ( value.charAt(37) != '}' )
			throw new InvalidParameterException("missing '}' in guid at offset 37");
		
		this.setValue(d1, d2, d3, d4);
	}
	
	
	/**
	 * val_d4 must hold exactly 8 bytes. Each slot gets a new UInt8.
	 */
	public void setValue(int val_d1, short val_d2, short val_d3, byte[] val_d4)
	{
		if ( val_d4.length != 8 )
			throw new InvalidParameterException("parameter val_d4 is not of size 8");
		
		d1.setValue(val_d1);
		d2.setValue(val_d2);
		d3.setValue(val_d3);
		for (int n = 0; n < 8; n++)
			this.d4.setElement(n, new UInt8( val_d4[n] ) );
	}

	/**
	 * Inverse of setValue(String). The output is always upper case, so lower-case input comes back
	 * in upper case.
	 */
	public String getValueAsString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append( formatHex8( (int) this.d1.getValue() ) );
		sb.append('-');
		sb.append( formatHex4( (int) this.d2.getValue() ) );
		sb.append('-');
		sb.append( formatHex4( (int) this.d3.getValue() ) );
		sb.append('-');
		sb.append( formatHex2( (int) ( (UInt8) this.d4.getElement(0) ).getValue() ) );
		sb.append( formatHex2( (int) ( (UInt8) this.d4.getElement(1) ).getValue() ) );
		sb.append('-');
		for (int i = 2; i < 8; i++)
			sb.append( formatHex2( (int) ( (UInt8) this.d4.getElement( i ) ).getValue() ) );
		sb.append('}');
		
		return sb.toString().toUpperCase();
	}
	
	
	public static boolean isHexDigits(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if ( !isHexDigit( s.charAt( i ) ) )
				return false;
		}
		return true;
	}
	
	public static boolean isHexDigit(char c)
	{
		if ( (c >= '0') & (c <= '9') )
			return true;
		
		if (  (c >= 'a') & (c <= 'f') )
			return true;
		
		if (  (c >= 'A') & (c <= 'F') )
			return true;
		
		return false;
	}
	
	
	/**
	 * The mask keeps negative bytes to two digits, so -1 gives "ff" and 10 gives "0a".
	 */
	public static String formatHex2(int value)
	{
		String s = Integer.toHexString( value & 0x0ff );
		if ( s.length() == 2 )
			return s;
		
		return "0" + s;
	}
	
	public static String formatHex4(int value)
	{
		// The mask keeps negative shorts to four digits, so -1 gives "ffff". Shorter results are
		// left-padded with zeros.
		String s = Integer.toHexString( value & 0x0ffff );
		if ( s.length() == 4 )
			return s;
		
		StringBuffer sb = new StringBuffer();
		int missingZeros = 4 - s.length();
		for (int i = 0; i < missingZeros; i++)
			sb.append('0');
		sb.append( s );
		return new String( sb );
	}
	
	public static String formatHex8(int value)
	{
		// No mask is needed because an int never gives more than 8 hex digits. For example, 0x1A
		// gives "0000001a".
		String s = Integer.toHexString( value );
		if ( s.length() == 8 )
			return s;
		
		StringBuffer sb = new StringBuffer();
		int missingZeros = 8 - s.length();
		for (int i = 0; i < missingZeros; i++)
			sb.append('0');
		sb.append( s );
		return new String( sb );
	}
}
