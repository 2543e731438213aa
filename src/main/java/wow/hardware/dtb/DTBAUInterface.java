/*
 * Reads rotational speed (rpm) and temperature from a DTB unit through DTBComm. Device callbacks
 * write the latest values into fields, and synchronized getters read them from there. open
 * connects and registers this object as the lost-communication callback. setParameters stores
 * trigger, ADC and timeout settings, which setTriggerSource pushes to the matching channel when it
 * starts interval measurements. The first getTemperature call starts the temperature channel. A
 * communication error delivered through setError is held until a getter throws it once, and any
 * new reading clears it.
 */
package wow.hardware.dtb;

import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

public class DTBAUInterface 
implements LostCommunicationCallbackAdapter {
	public static final int TRIGGER_SOURCE_BATTERY = 0x70;

	public static final int TRIGGER_SOURCE_TRIGGERCLAMB = 0x71;
	
	public static final int TRIGGER_SOURCE_TNTD =  0x72;

	/**
	 * Milliseconds after the last temperature reading before getTemperature reports it as stale;
	 * replaced by the last setParameters entry.
	 */
	private long TEMPERATURE_TIMEOUT = 2000;

	/**
	 * Milliseconds after the last rpm timestamp before getRPM reports no value; replaced by
	 * setParameters entry index 12.
	 */
	private long RPM_TIMEOUT = 1000;
	
	private DTBChannelInfo_CAP channel_cap;
	private DTBChannelInfo_UniTNTD channel_tntd;
	private DTBChannelInfo_Trigger channel_trigger;
	/**
	 * Source whose channel was last started; 0, which matches no TRIGGER_SOURCE constant, after
	 * construction and close.
	 */
	private int source_actual;
	private DTBComm dtbComm;
	/**
	 * Divisor in the timeticks rpm formula, and the cylinder value sent to the capture channel.
	 */
	private int impulse = 4;
	private int rpm;
	private double temperature;
	/**
	 * rpm_time is the latest reading's timestamp in milliseconds, computed as rpm_start_time plus
	 * 100 per sequence number.
	 */
	private long rpm_time, rpm_start_time;
	private long temperature_time;
	/**
	 * Pending communication error; each interval callback sets it back to null when a reading
	 * arrives.
	 */
	private DTBException e = null;

	private int triggerGain = 12;
	private int triggerLevel = 4;
	private int triggerHold = 1;

	private int adc;
	private int adc_offset;
	private int adc_gain;
	private int adc_gnd;
	private int adc_dc;
	private int adc_filter;
	private int timebase;
	private int trigger;

	private boolean logging = false;
	private boolean open = false;

	/**
	 * Null until getTemperature finds and starts the temperature channel.
	 */
	DTBChannelInfo_Temperatur channel_temperatur;


	public DTBAUInterface(String pfadHexFile) {
		dtbComm = new DTBComm(pfadHexFile);
	}


	public synchronized void open(SerialPortInfo port) throws DTBAUInterfaceException {
		try {
			dtbComm.openCommunication(port, this);
			open = true;
			e = null;
		} catch (DTBException e) {
			// On a DTBException the partial connection is closed and the caller waits two seconds
			// before the failure is reported. A SerialCommunicationException is reported at once
			// without closing.
			close();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"open communication failed",e);
		} catch (SerialCommunicationException e) {
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"open communication failed",e);
		}
	}


	public synchronized void setParameters(String params) throws DTBAUInterfaceException {
		// Expects exactly 14 ';'-separated entries in this fixed order, each parsed from the text
		// after its first '='; for example, "gain=12" gives 12. An entry without '=' is parsed
		// whole, and fields are assigned one by one, so a bad value part-way leaves the earlier
		// fields updated.
		String[] paramsArray = params.split(";");
		if (paramsArray.length != 14)
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_PARAMETER,"parameter count wrong");
		try {
			triggerGain = Integer.parseInt(paramsArray[0].substring(paramsArray[0].indexOf("=")+1));
			triggerLevel = Integer.parseInt(paramsArray[1].substring(paramsArray[1].indexOf("=")+1));
			triggerHold = Integer.parseInt(paramsArray[2].substring(paramsArray[2].indexOf("=")+1));
			impulse = Integer.parseInt(paramsArray[3].substring(paramsArray[3].indexOf("=")+1));
			adc = Integer.parseInt(paramsArray[4].substring(paramsArray[4].indexOf("=")+1));
			adc_dc = Integer.parseInt(paramsArray[5].substring(paramsArray[5].indexOf("=")+1));
			adc_filter = Integer.parseInt(paramsArray[6].substring(paramsArray[6].indexOf("=")+1));
			adc_gain = Integer.parseInt(paramsArray[7].substring(paramsArray[7].indexOf("=")+1));
			adc_gnd = Integer.parseInt(paramsArray[8].substring(paramsArray[8].indexOf("=")+1));
			adc_offset = Integer.parseInt(paramsArray[9].substring(paramsArray[9].indexOf("=")+1));
			timebase = Integer.parseInt(paramsArray[10].substring(paramsArray[10].indexOf("=")+1));
			trigger = Integer.parseInt(paramsArray[11].substring(paramsArray[11].indexOf("=")+1));
			RPM_TIMEOUT = Integer.parseInt(paramsArray[12].substring(paramsArray[12].indexOf("=")+1));
			TEMPERATURE_TIMEOUT = Integer.parseInt(paramsArray[13].substring(paramsArray[13].indexOf("=")+1));
		} catch (NumberFormatException e) {
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_PARAMETER,"parameter value wrong");
		}
	}


	public synchronized void setTriggerSource(int source) throws DTBAUInterfaceException {
		// Before open, and when the source is already active, the call only logs and returns.
		if (!open) {
			System.out.println("ERROR...DTBAUInterface.setTriggerSource !open");
			return;
		}
		if (source == source_actual) {
			System.out.println("Log.....DTBAUInterface.setTriggerSource (source == source_actual)");
			return;
		}
		// The running rpm channel is stopped before a new one is searched for.
		closeRpmChannel();

		byte[] channels;
		try {
			channels = dtbComm.getChannels();
		} catch (DTBException e4) {
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Error",e4);				
		}
		
		// Every channel is checked. Channel ID 4 pairs with the battery source, 2 with TNTD and 3
		// with the trigger clamp, and the matching channel gets its settings and an interval
		// start.
		for (byte channel : channels) {
			DTBChannelInfo info;
			try {
				info = dtbComm.getChannelConfig(channel);
			} catch (DTBException e4) {
				throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Error",e4);				
			}
			try {
				if (info!=null && source == TRIGGER_SOURCE_BATTERY && info.getID()==4) {
					channel_cap = (DTBChannelInfo_CAP)info;
					rpm_start_time = System.currentTimeMillis();
					channel_cap.startIntervalCap(10,impulse,new DTBIntervalCallback(){
						public void setAdcNValues(int channel,int laufendeNummer, int anzahlDaten, int[] daten) {};
						public void setAdcValues(int channel,int laufendeNummer, int Adc) {};
						public void setCapValues(int channel,int laufendeNummer, int drehzahl) {
							// Capture values from 1 to 9 become Integer.MIN_VALUE, the same value
							// the getters return when no reading is available.
							if (drehzahl<10 && drehzahl>0) {
								rpm = 0x80000000;
							} else {
								rpm = drehzahl;
							}
							// Counter 65535 gives start + 6,553,500 ms, and the base then moves up
							// by 6,553,600. A counter restarting at 0 therefore yields start +
							// 6,553,600, 100 ms later, so rpm_time keeps rising.
							rpm_time = rpm_start_time+laufendeNummer*100;
							if (laufendeNummer==65535) {
								rpm_start_time += 65536*100;
							}
							e = null;
							if (logging) System.out.println("Log.....DTBAUInterface.setTriggerSource setCapValues "+rpm_time+" RR"+rpm+" #"+laufendeNummer);
						};						
						public void setTemperatureValues(int channel,int laufendeNummer, int temperatur) {};
						public void setTimeticksValues(int channel, int laufendeNummer, int value) {};
		        		});
				} else if (info!=null && source == TRIGGER_SOURCE_TNTD && info.getID()==2) {
					channel_tntd = (DTBChannelInfo_UniTNTD)info;
					channel_tntd.setAdc(adc);
					channel_tntd.setAdc_dc(adc_dc);
					channel_tntd.setAdc_filter(adc_filter);
					channel_tntd.setAdc_gain(adc_gain);
					channel_tntd.setAdc_gnd(adc_gnd);
					channel_tntd.setAdc_offset(adc_offset);
					channel_tntd.setTimebase(timebase);
					channel_tntd.setTrigger(trigger);
					rpm_start_time = System.currentTimeMillis();
					channel_tntd.startIntervalTimeticks(10,new DTBIntervalCallback(){
						public void setAdcNValues(int channel,int laufendeNummer, int anzahlDaten, int[] daten) {};
						public void setAdcValues(int channel,int laufendeNummer, int Adc) {};
						public void setCapValues(int channel,int laufendeNummer, int drehzahl) {};						
						public void setTemperatureValues(int channel,int laufendeNummer, int temperatur) {};
						public void setTimeticksValues(int channel, int laufendeNummer, int value) {
							double cpu_clock = 0.0625e-6;
							// For example, value 100000 with impulse 4: 0.0625e-6 × 100000 × 4 =
							// 0.025, and 120 / 0.025 gives 4800 rpm. Results below 50 become
							// Integer.MIN_VALUE.
							rpm = (int)(120.0/(cpu_clock*value*impulse));
							if(rpm<50){rpm = 0x80000000;}
							rpm_time = rpm_start_time+laufendeNummer*100;
							if (laufendeNummer==65535) {
								rpm_start_time += 65536*100;
							}
							e = null;
							if (logging) System.out.println("Log.....DTBAUInterface.setTriggerSource setTimeticksValues "+rpm_time+" r"+rpm+" #"+laufendeNummer);
						};
		        		});												
				} else if (info!=null && source == TRIGGER_SOURCE_TRIGGERCLAMB && info.getID()==3) {
					channel_trigger = (DTBChannelInfo_Trigger)info;
					channel_trigger.setTriggerGain(triggerGain);
					channel_trigger.setTriggerLevel(triggerLevel);
					channel_trigger.setTriggerHold(triggerHold);
					rpm_start_time = System.currentTimeMillis();
					channel_trigger.startIntervalTimeticks(10,new DTBIntervalCallback(){
						public void setAdcNValues(int channel,int laufendeNummer, int anzahlDaten, int[] daten) {};
						public void setAdcValues(int channel,int laufendeNummer, int Adc) {};
						public void setCapValues(int channel,int laufendeNummer, int drehzahl) {};						
						public void setTemperatureValues(int channel,int laufendeNummer, int temperatur) {};
						public void setTimeticksValues(int channel, int laufendeNummer, int value) {
							double cpu_clock = 0.0625e-6;
							rpm = (int)(120.0/(cpu_clock*value*impulse));
							if(rpm<50){rpm = 0x80000000;}
							rpm_time = rpm_start_time+laufendeNummer*100;
							if (laufendeNummer==65535) {
								rpm_start_time += 65536*100;
							}
							e = null;
							if (logging) System.out.println("Log.....DTBAUInterface.setTriggerSource setTimeticksValues 2 "+rpm_time+" R"+rpm+" #"+laufendeNummer);
						};
		        		});												
				}
			} catch (DTBException e2) {
				// Only a status error stops the rpm channel again before throwing.
				switch (e2.getError()) {
				case DTBException.ERR_PARAMETER:
					throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_PARAMETER,"parameter out of range",e2);				
				case DTBException.ERR_STATUS_ERROR:
					closeRpmChannel();
					throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Status Error",e2);				
				default:
					throw new DTBAUInterfaceException(0,"unknown error",e2);				
				}
			}
		}
		// Set only after every channel was checked without an exception, so a failed switch is
		// tried again by the next call with the same source.
		source_actual = source;
	}


	public synchronized void setImpulse(int impulse) throws DTBAUInterfaceException {
		setImpulse(impulse,false);
	}


	/**
	 * setNew forces the value through even when it is unchanged. Before open the call does
	 * nothing, the stored impulse included. Only the capture channel is sent the value; timeticks
	 * channels use it in their formula from the next reading on.
	 */
	public synchronized void setImpulse(int impulse,boolean setNew) throws DTBAUInterfaceException {
		if (!open) return;
		if (impulse == this.impulse && !setNew) return;
		if (channel_cap!=null) {
			try {
				channel_cap.setCylinder(impulse);
			} catch (DTBException e) {
				throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"setCylinder failed",e);
			}
		}
		this.impulse = impulse;
	}


	public synchronized int getRPM() throws DTBAUInterfaceException {
		if (!open) return 0x80000000;
		// A pending error is thrown once and cleared, so the next call returns data again.
		if (e!=null) {
			Exception _e = e;
			e=null;
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"communication lost",_e);
		}
		// For example, rpm_time 10,000, RPM_TIMEOUT 1,000 and now 11,001 give Integer.MIN_VALUE
		// instead of the last rpm.
		if(rpm_time + RPM_TIMEOUT < System.currentTimeMillis()) return 0x80000000;
		return rpm;
	}


	public synchronized long getRPMTime() throws DTBAUInterfaceException {
		// The int 0x80000000 widens to the long -2147483648 here.
		if (!open) return 0x80000000;
		if (e!=null) {
			Exception _e = e;
			e=null;
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"communication lost",_e);
		}
		return rpm_time;		
	}


	public synchronized double getTemperature() throws DTBAUInterfaceException {
		if (!open) return Double.MIN_VALUE;
		// The channel scan runs only while no temperature channel is held, so after a successful
		// start later calls go straight to the checks below.
		if (channel_temperatur==null) {
		byte[] channels;
		try {
			channels = dtbComm.getChannels();
		} catch (DTBException e4) {
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Error",e4);				
		}
		
		for (byte channel : channels) {
			DTBChannelInfo info;
			try {
				info = dtbComm.getChannelConfig(channel);
			} catch (DTBException e4) {
				throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Error",e4);				
			}
			try {
				if (info!=null && info instanceof DTBChannelInfo_Temperatur && 5 == info.getID()) {
					channel_temperatur = (DTBChannelInfo_Temperatur)info;
					channel_temperatur.startIntervalTemperatur(50,new DTBIntervalCallback(){
						public void setAdcNValues(int channel,int laufendeNummer, int anzahlDaten, int[] daten) {};
						public void setAdcValues(int channel,int laufendeNummer, int Adc) {};
						public void setCapValues(int channel,int laufendeNummer, int drehzahl) {};
						public void setTemperatureValues(int channel,int laufendeNummer, int value) {
							// Other values are tenths of a degree, so 235 gives 23.5. 10000 and
							// 20000 map to Double.MIN_VALUE, the smallest positive double, and
							// Double.MAX_VALUE.
							if (value==10000) temperature=Double.MIN_VALUE;
							else if (value==20000) temperature = Double.MAX_VALUE;
							else temperature = value/10.0;
							temperature_time = System.currentTimeMillis();
							e = null;
							}
						public void setTimeticksValues(int channel, int laufendeNummer, int value) {};
		        		});
				}
					} catch (DTBException e2) {
						// A parameter error is passed on with channel_temperatur still set. Any
						// other error clears it through closeTemperatur, so the next call scans
						// again.
						switch (e2.getError()) {
						case DTBException.ERR_PARAMETER:
							throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_PARAMETER,"parameter out of range",e2);				
						case DTBException.ERR_STATUS_ERROR:
						default:
							closeTemperatur();
							throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_STATUS_ERROR,"Error",e2);				
						}
					}
			}
		}
		if (e!=null) {
			Exception _e = e;
			e=null;
			throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"communication lost",_e);
		}
		// A stale reading is reported as Double.MIN_VALUE, the same value returned before open.
		if(temperature_time + TEMPERATURE_TIMEOUT < System.currentTimeMillis()) return Double.MIN_VALUE;
		return temperature;
	}


	/**
	 * Stops only the first channel found set, checked in the order capture, trigger, TNTD, and
	 * then clears rpm. If stopping fails, all three references are dropped and false is returned
	 * instead of throwing.
	 */
	private boolean closeRpmChannel() throws DTBAUInterfaceException {
		try {
			if (channel_cap!=null) {
				channel_cap.stopIntervalCap();
				channel_cap = null;
			} else if (channel_trigger!=null) {
				channel_trigger.stopIntervalTimeticks();
				channel_trigger = null;
			} else if(channel_tntd!=null) {
				channel_tntd.stopIntervalTimeticks();
				channel_tntd = null;
			}
			rpm = 0;
			return true;
		} catch (DTBException e4) {
			channel_cap = null;
			channel_tntd = null;
			channel_trigger = null;
			return false;
		}
	}


	/**
	 * A failed stop is ignored; the reference is cleared either way.
	 */
	private void closeTemperatur() throws DTBAUInterfaceException {
		if(channel_temperatur!=null) {
			try {
				channel_temperatur.stopIntervalTemperatur();
				channel_temperatur = null;
				} catch (DTBException e4) {
					channel_temperatur = null;
				}
			}
	}

	public void close() throws DTBAUInterfaceException {
			// open goes false first, so getters return their no-value results while closing
			// proceeds.
			open = false;
			source_actual = 0;
			try {
				// Channels are only stopped when no error is pending; otherwise only the
				// communication is closed. Either way the temperature channel starts anew after
				// reopening.
				if (e==null) {
					closeRpmChannel();
					closeTemperatur();
				}
				channel_temperatur = null;
				dtbComm.closeCommunication();
				// Cleared only after closeCommunication succeeds; if it throws, a pending error
				// stays set.
				e = null;
			} catch (SerialCommunicationException e3) {
				throw new DTBAUInterfaceException(DTBAUInterfaceException.ERR_COMMUNICATION,"Communication",e3);
		}
	}
	
	@Override
	public void setError(DTBException e){
		this.e = e;
	}
}
