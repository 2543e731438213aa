package wga3.rawstructures;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * Five 32-bit fields, hEvent included. The order in init() is the native layout.
 */
public class OVERLAPPED extends Structure
{
	public UInt32 internal = new UInt32();
	public UInt32 internalHigh = new UInt32();
	public UInt32 offset = new UInt32();
	public UInt32 offsetHigh = new UInt32();
	public UInt32 hEvent = new UInt32();
	
	public OVERLAPPED()
	{
		init( new Parameter[] {
			internal,
			internalHigh,
			offset,
			offsetHigh,
			hEvent
		} );
	}
}
