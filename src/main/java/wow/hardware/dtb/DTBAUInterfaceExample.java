package wow.hardware.dtb;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * Example: opens DTBAUInterface on the board over Bluetooth, picks each trigger source in turn
 * and prints RPM and temperature for a few seconds each.
 * Arguments: board address, update archive (may be empty).
 */
public class DTBAUInterfaceExample
{
	public static void main(String[] args) throws Exception
	{
		String address = args.length > 0 ? args[0] : "0012f30976ce";
		DTBAUInterface dtb = new DTBAUInterface(args.length > 1 ? args[1] : "");
		dtb.open(new SerialPortInfo(8, address, new String[] {"btspp://" + address + ":1;authenticate=false;master=false;encrypt=false"}, BluetoothCommunicationDriver.class));
		dtb.setParameters("triggerGain=12;triggerLevel=4;triggerHold=1;impulse=4;adc=0;adc_dc=0;adc_filter=0;adc_gain=1;adc_gnd=0;adc_offset=0;timebase=10;trigger=0;rpmTimeout=1000;temperatureTimeout=2000");
		int[] sources = {DTBAUInterface.TRIGGER_SOURCE_BATTERY, DTBAUInterface.TRIGGER_SOURCE_TRIGGERCLAMB, DTBAUInterface.TRIGGER_SOURCE_TNTD};
		String[] names = {"battery", "trigger clamp", "TN/TD"};
		for (int i = 0; i < sources.length; i++)
		{
			dtb.setTriggerSource(sources[i]);
			for (int n = 0; n < 3; n++)
			{
				Thread.sleep(1000);
				int rpm = dtb.getRPM();
				double temperature = dtb.getTemperature();
				System.out.println(names[i] + ": rpm=" + (rpm == 0x80000000 ? "---" : "" + rpm) + " temperature=" + (temperature == Double.MIN_VALUE ? "---" : "" + temperature));
			}
		}
		dtb.close();
		System.exit(0);
	}
}
