package wga3.rawstructures;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeChar;

public class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure
{
	/**
	 * Stays 6 whatever num_chars is. It does not grow with the devicePath buffer.
	 */
	public UInt32 cbSize = new UInt32( 6L ); // magic !!
	public PrimitiveArray devicePath;
	
	public SP_DEVICE_INTERFACE_DETAIL_DATA(int num_chars)
	{
		// num_chars sets the buffer capacity in UTF-16 characters.
		devicePath = new PrimitiveArray( new UnicodeChar(), num_chars );
		init( new Parameter[]
		{
			cbSize,
			devicePath
		} );
	}
	
	/**
	 * Stops at the first NUL. If there is none, all num_chars characters are returned.
	 */
	public String getDevicePathAsString()
	{
		StringBuffer sb = new StringBuffer(); 
		for (int n = 0; n < devicePath.getElementCount(); n++)
		{
			UnicodeChar ch_raw = (UnicodeChar) devicePath.getElement( n );
			char ch = ch_raw.getValue();
			if ( ch == 0 )
				break;
			sb.append( ch );
		}
		return new String( sb );
	}
}
