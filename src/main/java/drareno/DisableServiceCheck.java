package drareno;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.Properties;

import wga3.CfgPara;
import wga3.Wga3Hardware;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

public class DisableServiceCheck
{
	public static final String PROPERTIES_FILE_NAME = "WGA3Application.properties"; 

	private Properties app_settings;
	private CommunicationType com_type = CommunicationType.None;
	private String mac_adr = "";
	
	public static void main(String[] args)
	{
		new DisableServiceCheck();
	}
	
	/**
	 * Without the properties file com_type stays None, and the switch below throws before any
	 * connection is opened.
	 */
	public DisableServiceCheck()
	{
		try
		{
			try
			{
				this.app_settings = new Properties(); 
				File app_file = new File( PROPERTIES_FILE_NAME );
				if (app_file.exists())
				{
					FileInputStream fs = new FileInputStream(app_file);
					try
					{
						this.app_settings.load( fs );
					}
					finally
					{
						fs.close();
					}
				}
	
				this.mac_adr = this.app_settings.getProperty("mac_adr", "");
				String com_type_str = this.app_settings.getProperty("com_type", "None");
				this.com_type = CommunicationType.parseCommunicationType(com_type_str, CommunicationType.None);
			}
			catch (Exception ex)
			{
				System.out.println("Error while loading properties file " + PROPERTIES_FILE_NAME);
				ex.printStackTrace();
				return;
			}
			
			// Challenge of five random digits. The expected reply is five absolute differences,
			// each 0-9. For example, 1 2 3 4 5 expects "41122".
			SecureRandom rnd = new SecureRandom();
			int d1 = rnd.nextInt(10);
			int d2 = rnd.nextInt(10);
			int d3 = rnd.nextInt(10);
			int d4 = rnd.nextInt(10);
			int d5 = rnd.nextInt(10);
			String code_user = "" + d1 + d2 + d3 + d4 + d5;
			String code_calc = "" + Math.abs( (d1-d5) ) + Math.abs( (d2-d1) ) + Math.abs( (d3-d4) ) + Math.abs( (d4-d2) ) + Math.abs( (d5-d3) );
			
			System.out.print( "Please insert the generated code for '" + code_user + "': " );
			
			String code_input = "";
			while (true)
			{
				int b = System.in.read();
				// A single wrong answer ends the program with no retry. trim() drops a trailing
				// carriage return.
				if ( b == '\n' )
				{
					if ( code_calc.equals( code_input.trim() ) )
						break;
					System.out.println();
					System.out.println( "Wrong code!!" );
					return;
				}
				code_input += new String( new byte[] { (byte) b } );
			}
			
			System.out.println( "Code is correct. Initializing connection to WGA3 ..." );
			System.out.println( "Connection parameters: com_type=" + this.com_type.toString() + " mac_adr=" + this.mac_adr );
			
			Wga3Hardware wga3 = new Wga3Hardware(null, null);
			switch (this.com_type)
			{
			case USB:
				wga3.openWga3_USB();
				break;
			case Bluetooth:
				{
					// The RFCOMM channel is fixed at 1.
					String[] params = { "btspp://" + this.mac_adr + ":1;authenticate=false;master=false;encrypt=false" };
					SerialPortInfo spi = new SerialPortInfo( 8, this.mac_adr, params, BluetoothCommunicationDriver.class );
					wga3.openWga3_Serial( spi );
				}
				break;
			default:
				throw new Exception( "Property com_type is not set!" );
			}
			
			System.out.println( "...Connection established. Read configuration ..." );
			
			// 0x11d is parameter 285, the number used in the console messages.
			CfgPara param = wga3.getCfgPara( 0x11d );
			
			System.out.println( "...Param 285=" + param.nWert + ". Parameter changing ...");
			
			param.nWert |= 0x40; // set the flag that disables the service check
			
			System.out.println( "...Param 285=" + param.nWert + ". Parameter changed ...");
			
			// The device changes only here. The message before this reports the local copy.
			wga3.setCfgPara( param );
			
			System.out.println( "...Process finished. Good bye!" );
			
			wga3.closeWga3();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
