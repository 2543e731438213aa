/*
 * Manual harness that opens a Bluetooth serial link to a WGA3 device and asks it for its date ten
 * times, one second apart. Each round prints its start time, the answer or error message, and the
 * milliseconds it took.
 */
package wga3;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

public class Wga3Hardware_Test
{
	Wga3Hardware wga3 = new Wga3Hardware(null, null);

	public void run() throws Exception
	{
		// The same value is used both as the port's identifier and as the device address inside
		// the btspp connection URL built below.
		String connect_param = "001122AABBCC";
		String[] params = new String[1];
			params[0] = "btspp://" + connect_param + ":1;authenticate=false;master=false;encrypt=false";
		SerialPortInfo port_info = new SerialPortInfo(8, connect_param, params, BluetoothCommunicationDriver.class);

		wga3.openWga3_Serial(port_info);

		for (int n = 0; n < 10; n++)
		{
			String error = null;
			long end, start = System.currentTimeMillis();
			
			// A failed query is caught here so the loop goes on, and the error message is printed
			// with that round's timing.
			try
			{
				System.out.println(">>> [" + n + "] " + start);
				System.out.println("Datum: " + wga3.getDatum());
			}
			catch (Exception ex)
			{
				error = ex.getMessage();
			}
			end = System.currentTimeMillis();

			if (error != null)
				System.out.println("<<< " + (end - start) + " " + error);
			else
				System.out.println("<<< " + (end - start));
			System.out.println("");
			Thread.sleep(1000);
		}
		wga3.closeWga3();
	}

	public static void main(String[] args)
	{
		Wga3Hardware_Test o = new Wga3Hardware_Test();
		try
		{
			o.run();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A failure anywhere in run skips its own close call, so the link is closed here as
			// well, and any error while closing is printed too.
			try
			{
				o.wga3.closeWga3();
			}
			catch (Exception ex2)
			{
				System.out.println("Exception when Closing: ");
				ex2.printStackTrace();
			}
		}
	}

}
