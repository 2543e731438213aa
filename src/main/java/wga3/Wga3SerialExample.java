package wga3;

import wow.basic.communication.SerialPortInfo;
import wow.communication.PCSerialCommunicationDriver;
import wow.ftdi.FtdiCommunicationDriver;
import wow.mobile.comm.PPCSerialCommunicationDriver;

/**
 * Example: opens the box on a serial line with the driver named by the first argument (pc, ppc or
 * ftdi) and reads the date and the measurement values.
 * Arguments: driver, port name (for ftdi the device description), baud rate.
 */
public class Wga3SerialExample
{
	public static void main(String[] args) throws Exception
	{
		String port = args[1];
		int baudRate = args.length > 2 ? Integer.parseInt(args[2]) : 38400;
		SerialPortInfo info;
		if (args[0].equals("ppc"))
			info = new SerialPortInfo(2, port, baudRate, new String[] { port }, PPCSerialCommunicationDriver.class);
		else if (args[0].equals("ftdi"))
			info = new SerialPortInfo(4, port, baudRate, new String[] { port }, FtdiCommunicationDriver.class);
		else
			info = new SerialPortInfo(2, port, baudRate, new String[] { port }, PCSerialCommunicationDriver.class);

		Wga3Hardware wga3 = new Wga3Hardware(null, null);
		wga3.openWga3_Serial(info);
		try
		{
			System.out.println("Datum: " + wga3.getDatum());
			wga3.bStartStop(true);
			System.out.println(wga3.getBMesswerte().createLogData());
			wga3.bStartStop(false);
		}
		finally
		{
			wga3.closeWga3();
		}
	}
}
