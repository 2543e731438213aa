/*
 * Lists a Windows machine's serial-style ports by reading the value names and data under
 * HKLM\HARDWARE\DEVICEMAP\SERIALCOMM through Win32 registry calls. Each value name is sorted by
 * substring as virtual, Bluetooth, USB, serial or unknown. A SerialPortInfo is kept with that
 * kind's type when port_type has its flag set, otherwise as type 16 when 0x10 is set.
 */
package wow.communication;

import java.util.Vector;

import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.win32tools.Win32;
import wow.win32tools.classes.Win32SerialPort;

public class PCSerialCommunicationDriver extends Win32SerialPort  {
    @Override
	public SerialPortInfo[] enumSerialPorts(int port_type) throws SerialCommunicationException {
		String regPath = "";

		//try getting serial ports
		regPath = "HARDWARE\\DEVICEMAP\\SERIALCOMM";
		try
		{
			//-2147483646: HKEY_LOCAL_MACHINE
			String[] regValues = Win32.enumRegistryValues(-2147483646, regPath);
            Vector vec = new Vector();

			//port type flags: 2 serial, 4 USB, 8 Bluetooth, 0x10 any
			for (int i=0; i<regValues.length; i++) {
				String port = Win32.readRegistryValueString(-2147483646, regPath, regValues[i]);
				// A name without \Device counts as virtual and is kept only under 0x10. The later
				// checks need their marker after position 0. Example: port_type 6 keeps
				// \Device\VCP0 as type 4 and \Device\Serial0 as type 2, but drops any virtual
				// entry.
				if (regValues[i].indexOf("\\Device")<0) {
                    //we have virtual port
                    if ((port_type&0x10)!=0)
                        vec.addElement(new SerialPortInfo(16, port, new String[]{port}, this.getClass()));
                }
                else if (regValues[i].indexOf("\\BtPort")>0) {
                    //we have Bluetooth port
                    if ((port_type&8)!=0)
                        vec.addElement(new SerialPortInfo(8, port, new String[]{port}, this.getClass()));
                    else if ((port_type&0x10)!=0)
                        vec.addElement(new SerialPortInfo(16, port, new String[]{port}, this.getClass()));
                }
                else if (regValues[i].indexOf("\\VCP")>0) {
                    //we have USB port
                    if ((port_type&4)!=0)
                        vec.addElement(new SerialPortInfo(4, port, new String[]{port}, this.getClass()));
                    else if ((port_type&0x10)!=0)
                        vec.addElement(new SerialPortInfo(16, port, new String[]{port}, this.getClass()));
                }
                else if (regValues[i].indexOf("\\Serial")>0) {
                    //we have serial port
                    if ((port_type&2)!=0)
                        vec.addElement(new SerialPortInfo(2, port, new String[]{port}, this.getClass()));
                    else if ((port_type&0x10)!=0)
                        vec.addElement(new SerialPortInfo(16, port, new String[]{port}, this.getClass()));
                }
                else {
                    //unknown port kind
                    if ((port_type&0x10)!=0)
                        vec.addElement(new SerialPortInfo(16, port, new String[]{port}, this.getClass()));
                }
			}

            // An empty key gives an empty array here. An exception from the registry calls is
            // printed below and also yields an empty array, so callers cannot tell a failure from
            // a machine with no ports.
            return (SerialPortInfo[])vec.toArray(new SerialPortInfo[0]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
        
		return new SerialPortInfo[0];
	}
}
