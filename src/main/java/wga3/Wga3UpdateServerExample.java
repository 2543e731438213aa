package wga3;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * Example: serves the files of a work folder to a WGA3 box over Bluetooth.
 * Arguments: box code, work folder (ending with a separator), seconds to serve.
 */
public class Wga3UpdateServerExample
{
	public static void main(String[] args) throws Exception
	{
		String address = args.length > 0 ? args[0] : "0012F30CCD6E";
		String workDir = args.length > 1 ? args[1] : "update/";
		int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 30;

		Wga3UpdateServer server = new Wga3UpdateServer(workDir);
		String[] params = { "btspp://" + address + ":1;authenticate=false;master=false;encrypt=false" };
		server.openWga3_Serial(new SerialPortInfo(8, address, params, BluetoothCommunicationDriver.class));
		server.startServer();
		Thread.sleep(seconds * 1000L);
		ClientAnmeldeDaten client = server.getClientAnmeldeDaten();
		System.out.println("Logged in: " + (client == null ? "nobody" : client.geraeteName + " " + client.geraeteNr));
		server.stopServer();
		server.closeWga3();
	}
}
