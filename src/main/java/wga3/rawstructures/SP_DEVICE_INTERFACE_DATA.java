package wga3.rawstructures;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * The GUID is embedded inline between cbSize and flags, in init() order.
 */
public class SP_DEVICE_INTERFACE_DATA extends Structure
{
	public UInt32 cbSize = new UInt32();
	public GUID guid = new GUID();
	public UInt32 flags = new UInt32();
	public UInt32 reserved = new UInt32();
	
	public SP_DEVICE_INTERFACE_DATA()
	{
		init( new Parameter[]
		{
			cbSize,
			guid,
			flags,
			reserved
		} );
	}
}
