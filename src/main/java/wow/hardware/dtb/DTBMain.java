/*
 * Swing test window for a DTB device, driven through one DTBComm instance that the constructor
 * opens over a fixed Bluetooth serial port. The GetChannels button fills the channel list. Picking
 * a channel queries and prints that channel's configuration. Picking a command sends it to the
 * current channel and appends the reply to dataText. The shared field cha holds the channel both
 * listeners work on. Interval start commands register this frame as the callback, so the
 * set*Values methods later append each received sample, and setError receives communication
 * errors.
 */
package wow.hardware.dtb;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * Implements both callback interfaces so one object can be passed to openCommunication for errors
 * and to every startInterval* call for data.
 */
public class DTBMain extends JFrame implements DTBIntervalCallback,LostCommunicationCallbackAdapter
{
JComboBox commandoCombo;	//Liste zur Auswahl der Kommandos
JComboBox channelCombo;		//Liste zur Auswahl aller für uns relevanter Kanäle
/**
 * The single device link used by all three listeners; it is created and opened once in the
 * constructor.
 */
DTBComm testDTB;
JTextArea response;
byte[] respByte;
Timer t;
JTextArea dataText;		//Textfeld zur Darstellung der empfangenen Rohdaten
/**
 * Channel id shared by both combo listeners; each writes it before use, so it always reflects the
 * most recent selection.
 */
byte cha;


/*--------------------------------------------------------------------------*/
/*-----------------------     constructor     ------------------------------*/
/*--------------------------------------------------------------------------*/

    public DTBMain()
    {
    	// Closing the window ends the whole JVM, which also ends any running interval transfers.
    	this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    	this.setSize(400,200);

    	/*---Dropdown Liste mit Kommandos vorbereiten---*/
		 String[] commandos = {"unknown","GET_VERSION","GET_STATUS","SET_ADC_OFFSET",
										 "SET_ADC_GAIN","SET_ADC_GND","SET_ADC_DC","SET_ADC_FILTER",
										 "GET_IMAGE","SET_TIME_BASE","SET_TRIGGER","SET_TRG_GAIN",
										 "SET_TRG_LEVEL","SET_TRG_HOLD","SET_CAP_CYL","SET_TEMP1_NTC",
										 "ERROR","StartIntervalTimeticks","StopIntervalTimeticks",
										 "StartIntervalAdc","StopIntervalAdc","StartIntervalAdcN",
										 "StopIntervalAdcN","StartIntervalTemperature","StopIntervalTemperature",
										 "StartIntervalCap","StopIntervalCap"};
		 // The array position of each name is the case number in the command listener's switch, so
		 // inserting or reordering entries changes which command is sent.
		 commandoCombo = new JComboBox(commandos);
		 // Starts with the entry "0" so that getSelectedItem is never null before GetChannels has
		 // been pressed.
		 channelCombo = new JComboBox(new String[] {"0"});			//wird ausgefüllt, sobald wir die Channel kennen
		 // The frame's content pane uses BorderLayout, so each region holds one component; the
		 // scroll pane added without a constraint takes CENTER.
		 add(commandoCombo,BorderLayout.NORTH);


		 /*--- Textfeld zur Anzeige der erhaltenen Daten in Reinform ---*/
		 dataText = new JTextArea("\nKanal-Kennung");
		 add(new JScrollPane(dataText));


		 /*--- Test-Button ---*/
		 JButton send = new JButton("GetChannels");
		 add(send,BorderLayout.SOUTH);


		 /*--- Textfeld zur Darstellung der Rückgabedaten als Zahlenwerte ---*/
		 response = new JTextArea();
		 add(response,BorderLayout.LINE_START);
		 add(channelCombo,BorderLayout.LINE_END);


		 /*--- Übergabe von Port, MAC-Adresse und Hex-Datei ---*/
		 testDTB = new DTBComm("C:\\temp\\DTB_APP_V1_0.hex");
		 try
		{
			 // Opens the link with this frame as error callback. Failures are only printed and
			 // construction continues, so the window still appears and later device calls report
			 // their own exceptions inside the listeners.
			 testDTB.openCommunication(new SerialPortInfo(8,"0012f30976ce",new String[] {"btspp://0012f30976ce:1;authenticate=false;master=false;encrypt=false"},BluetoothCommunicationDriver.class),this);
		}
		catch(SerialCommunicationException e)
		{
			e.printStackTrace();
		}
		catch(DTBException e)
		{
			e.printStackTrace();
		}


		/*------ listener für Kommando-Auswahl etc. ------*/
		commandoCombo.addItemListener(
			new ItemListener()
			{
				private byte[] result;

				public void itemStateChanged(ItemEvent e)
				{
					try
					{
						// Changing the selection fires DESELECTED for the old item and SELECTED
						// for the new one; without this check every command would run twice.
						// Re-selecting the item already shown fires nothing, so repeating a
						// command means picking another first.
						if(e.getStateChange() != ItemEvent.SELECTED) return;								//nur wenn Kommando aktiviert wird, tun wir hier was

						// Channel entries are stored as 0..255 and go back into a byte here.
						cha= (byte)Integer.parseInt(channelCombo.getSelectedItem().toString()); //Kanal-Kennung auslesen
						String answerString;

						switch(commandoCombo.getSelectedIndex())
						{
							case 0://unknown
								// Index 0 sends the raw command byte 0 + 29 = 29 with no payload.
								DTBMain.this.testDTB.comms_send_command(cha, (byte)(commandoCombo.getSelectedIndex()+29),null);
								break;

							case 1:	String answerString2=DTBMain.this.testDTB.getVersion();

									dataText.setText(dataText.getText()+"\n"+answerString2);
									break;

							case 2: //get_status_data
									// The first two bytes are printed as channel ids and every
									// later byte as a recent command. The first command follows
									// the colon with no separator.
									byte[] result = testDTB.getStatus();
									answerString = "\nKanalkennung (Kartenkennung): " + result[0];
									answerString += "\nKanalkennung (COM): " + result[1] + "\nLetzte Kommandos:";

									for(int i=2;i<result.length;i++)
									{
										answerString += result[i] + ", ";
									}

									dataText.setText(dataText.getText()+"\n"+answerString);
									break;

							case 3: //set_adc_offset
									// On cancel the dialog returns null. Short.parseShort then
									// throws NumberFormatException, which this inner catch prints.
									String adcOffset = JOptionPane.showInputDialog("ADC Offset");
									try {
										dataText.setText(dataText.getText()+"\nresult ADC Offset: "+(testDTB.setAdcOffset(cha, Short.parseShort(adcOffset))));
									} catch (NumberFormatException e2) {
										e2.printStackTrace();
									} catch (DTBException e2) {
										e2.printStackTrace();
									}

									break;

							case 4: //set_adc_gain
									// Byte.parseByte accepts -128..127 only. An entry like "200",
									// or a cancelled dialog, throws NumberFormatException. That
									// exception is not caught here and reaches the outer catch.
									// The same holds for the other byte-valued setters below.
									String adcGain = JOptionPane.showInputDialog("ADC Gain");
									try {
										dataText.setText(dataText.getText()+"\nresult ADC Gain: "+(testDTB.setAdcGain(cha, Byte.parseByte(adcGain))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 5: //set_adc_gnd
									String adcGnd = JOptionPane.showInputDialog("ADC Gnd");
									try {
										dataText.setText(dataText.getText()+"\nresult ADC Gnd: "+(testDTB.setAdcGnd(cha, Byte.parseByte(adcGnd))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 6: //set_adc_dc
									String adcDc = JOptionPane.showInputDialog("ADC Dc");
									try {
										dataText.setText(dataText.getText()+"\nresult ADC Dc: "+(testDTB.setAdcDc(cha, Byte.parseByte(adcDc))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 7: //set_adc_filter
									String adcFilter = JOptionPane.showInputDialog("ADC Filter");
									try {
										dataText.setText(dataText.getText()+"\nresult ADC Filter: "+(testDTB.setAdcFilter(cha, Byte.parseByte(adcFilter))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 8: //get_image
									try {
										// Every returned value is appended with a trailing ", ",
										// and an empty array appends just a newline.
										int[] adcValues = testDTB.getImage(cha);
										String adcValuesString = "";
										for(int i=0; i<adcValues.length; i++)
										{
											adcValuesString += adcValues[i] + ", ";
										}
										dataText.setText(dataText.getText()+"\n"+adcValuesString);
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 9: //set_time_base
									String timebase = JOptionPane.showInputDialog("Timebase");
									try {
										dataText.setText(dataText.getText()+"\nresult Timebase: "+(testDTB.setTimebase(cha, Byte.parseByte(timebase))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 10: //set_trigger
									String trigger = JOptionPane.showInputDialog("Triggerpegel");
									try {
										dataText.setText(dataText.getText()+"\nresult Trigger: "+(testDTB.setTrigger(cha, Byte.parseByte(trigger))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 11: //set_trg_gain
									String triggerGain = JOptionPane.showInputDialog("Triggergain");
									try {
										dataText.setText(dataText.getText()+"\nresult Triggergain: "+(testDTB.setTrgGain(cha, Byte.parseByte(triggerGain))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 12: //set_trg_level
									String triggerLevel = JOptionPane.showInputDialog("Triggerlevel");
									try {
										dataText.setText(dataText.getText()+"\nresult Triggerlevel: "+(testDTB.setTrgLevel(cha, Byte.parseByte(triggerLevel))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 13: //set_trg_hold
									String triggerHold = JOptionPane.showInputDialog("Triggerhold");
									try {
										dataText.setText(dataText.getText()+"\nresult Triggerhold: "+(testDTB.setTrgHold(cha, Byte.parseByte(triggerHold))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 14: //set_cap_cyl
									String capCyl = JOptionPane.showInputDialog("CapCyl");
									try {
										dataText.setText(dataText.getText()+"\nresult CapCyl: "+(testDTB.setCapCyl(cha, Byte.parseByte(capCyl))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							case 15: //set_temp1_ntc
									String temp1Ntc = JOptionPane.showInputDialog("Temp1Ntc");
									try {
										dataText.setText(dataText.getText()+"\nresult Temp1Ntc: "+(testDTB.setTemp1Ntc(cha, Byte.parseByte(temp1Ntc))));
									} catch (DTBException e2) {
										e2.printStackTrace();
									}
									break;

							// ERROR is sent as a raw command with no payload.
							case 16: DTBMain.this.testDTB.comms_send_command(cha, DTBComm.ERROR,null);
									break;

							case 17: 	//start_interval_timeticks
										try {
											// The interval value 100 is fixed here, as are 200,
											// 300 and 400 in the other start cases. Received
											// samples arrive in setTimeticksValues and its sibling
											// methods.
											testDTB.startIntervalTimeticks(cha, (short) 100, DTBMain.this);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 18: 	//stop_interval_timeticks
										try {
											testDTB.stopIntervalTimeticks(cha);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 19: 	//start_interval_adc
										try {
											testDTB.startIntervalAdc(cha, (short) 200, DTBMain.this);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 20: 	//stop_interval_adc
										try {
											testDTB.stopIntervalAdc(cha);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 21: 	//start_interval_adcN
										try {
											String anzahlDatenbytes = JOptionPane.showInputDialog("Anzahl Datenbytes");
											// A non-numeric or cancelled count throws
											// NumberFormatException, which only the outer catch
											// handles.
											testDTB.startIntervalAdcN(cha, (short) 300, Short.parseShort(anzahlDatenbytes), DTBMain.this);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 22: 	//stop_interval_adcN
										try {
											testDTB.stopIntervalAdcN(cha);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 23: 	//start_interval_temperature
										try {
											// The third argument is fixed at 0.
											testDTB.startIntervalTemperature(cha, (short) 400, (byte) 0, DTBMain.this); //TODO: (byte) 0 muss verstanden werden
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 24: 	//stop_interval_temperature
										try {
											testDTB.stopIntervalTemperature(cha);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 25: 	//start_interval_cap
										try {
											String cylinder = JOptionPane.showInputDialog("cylinder");
											// A cancelled dialog yields null, and calling toString
											// on it throws NullPointerException, which reaches the
											// outer catch.
											testDTB.startIntervalCap(cha, (short) 200, Byte.parseByte(cylinder.toString()), DTBMain.this);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;

							case 26: 	//stop_interval_cap
										try {
											testDTB.stopIntervalCap(cha);
										} catch (DTBException e1) {
											e1.printStackTrace();
										}
										break;
						}
					}
					catch(Exception e3)
					{
						e3.printStackTrace();
						return;
					}
				}
			}
		);

		channelCombo.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					try
					{
						// Items added by the button are Integers 0..255. They are cast back to
						// byte here, so 255 becomes -1 for the device call.
						if(e.getStateChange() == ItemEvent.SELECTED)																				//nur wenn ein Kanal ausgewählt wird, tun wir hier was
						{
							cha= (byte)Integer.parseInt(e.getItem().toString());
							DTBChannelInfo result = testDTB.getChannelConfig(cha);
							if(result != null)
							{
								// For IDs 3 and 5 the result must be the matching subclass.
								// Otherwise the cast throws, the outer catch prints it, and the
								// text line below is skipped. All other IDs go straight to the
								// text line.
								switch(result.getID())
								{
									case 3:		//TODO: Trigger Anzeigestrings weiterentwickeln
												DTBChannelInfo_Trigger channel_trigger = (DTBChannelInfo_Trigger)result;
												break;
									case 5:		DTBChannelInfo_Temperatur temperatur = (DTBChannelInfo_Temperatur)result;
												break;
								};
								dataText.setText(dataText.getText()+"\n"+result.getText()+"("+result.getID()+")");
							}
						}
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		);

    	send.addActionListener(								//Durchsucht die Channels und schreibt deren Daten in die channelCombo
    		new ActionListener()
    		{
    			public void actionPerformed(ActionEvent e)
    			{
    				try
    				{
    					// Clearing and refilling the list changes the selection. Adding the first
    					// item to the emptied list selects it, which runs the channel listener and
    					// prints that channel's configuration.
    					byte[] result = testDTB.getChannels();
    					channelCombo.removeAllItems();
    					for(int i=0;i<result.length;i++)
    					{
    						// Masking with 0xff turns the signed byte into 0..255, e.g. -56
    						// becomes 200, and autoboxing stores it as an Integer.
    						channelCombo.addItem(0xff & result[i]);
    						System.out.print(((0xff & result[i])) +"-");
    					}
    					System.out.println();
    				}
    				catch (Exception e2){e2.printStackTrace();}
    			}
    		}
    	);
		// Asked after the listeners are wired and before the window is shown. Only an explicit No
		// calls setEmu(false); Yes or closing the dialog leaves DTBComm's mode unchanged.
		int result = JOptionPane.showConfirmDialog(null, "Emulationsmodus?","Modus", JOptionPane.YES_NO_OPTION);
		if(result==JOptionPane.NO_OPTION)testDTB.setEmu(false);

		setVisible(true);
    }






/*--------------------------------------------------------------------------*/
/*------------------------     unsignedByte     ----------------------------*/
/*--------------------------------------------------------------------------*/

    private	int unsignedByte(byte b)
    {
        // Reinterprets a signed byte as 0..255: -1 gives 256 + (-1) = 255, while 100 stays 100.
        return (b<0)?(256 + (int)b):(int)b;
    }





/*--------------------------------------------------------------------------*/
/*-----------------------------     main     -----------------------------*/
/*--------------------------------------------------------------------------*/

    public static void main(String args[])
    {
    	// All setup, including opening the device link and the mode dialog, happens inside the
    	// constructor.
    	new DTBMain();
    }







/*--------------------------------------------------------------------------*/
/*---------------------------     setAdcNValues     ------------------------*/
/*--------------------------------------------------------------------------*/
    //TODO: Anzeigestring weiterentwickeln
	public void setAdcNValues(int channel, int laufendeNummer, int anzahlDaten, int[] daten) {
		// Joins every sample with a trailing ", " and appends one line tagged with the channel and
		// the running number. An empty array adds only the header.
		String adcValuesString = "";
        for(int i=0; i<daten.length; i++)
        {
            adcValuesString += daten[i] + ", ";
        }
        dataText.setText(dataText.getText()+"\nAdcN channel "+channel+":"+laufendeNummer+", "+ adcValuesString);
	}





/*--------------------------------------------------------------------------*/
/*----------------------------     setAdcValues     ------------------------*/
/*--------------------------------------------------------------------------*/
    //TODO: Anzeigestring weiterentwickeln
	public void setAdcValues(int channel,int laufendeNummer, int Adc) {
		// Appends one line per received ADC sample, in the form "Adc channel <channel>:<running
		// number>, <value>".
		dataText.setText(dataText.getText()+"\nAdc channel "+channel+":"+laufendeNummer+", "+ Adc);
	}




/*--------------------------------------------------------------------------*/
/*----------------------------     setCapValues     ------------------------*/
/*--------------------------------------------------------------------------*/
    //TODO: Anzeigestring weiterentwickeln
	public void setCapValues(int channel, int laufendeNummer, int drehzahl)
	{
		// Appends one line per received cap sample, labelled with the channel and running number.
		dataText.setText(dataText.getText()+"\nCap channel "+channel+":"+laufendeNummer+", "+ drehzahl);
	}





/*--------------------------------------------------------------------------*/
/*------------------------     setTemperatureValues     ---------------------*/
/*--------------------------------------------------------------------------*/
    //TODO: Anzeigestring weiterentwickeln
	public void setTemperatureValues(int channel, int laufendeNummer, int temperatur)
	{
		// Appends one line per received temperature sample, labelled with the channel and running
		// number.
		dataText.setText(dataText.getText()+"\nTemperature channel "+channel+":"+laufendeNummer+", "+ temperatur);
	}





/*--------------------------------------------------------------------------*/
/*-----------------------------     setTimeticksValues     -----------------*/
/*--------------------------------------------------------------------------*/
	//TODO: Anzeigestring weiterentwickeln
	public void setTimeticksValues(int channel, int laufendeNummer, int value)
	{
		// Appends one line per received timeticks sample, labelled with the channel and running
		// number.
		dataText.setText(dataText.getText()+"\nTimeticks channel "+channel+":"+laufendeNummer+", "+ value);
	}





/*--------------------------------------------------------------------------*/
/*---------------------------------     setError     -----------------------*/
/*--------------------------------------------------------------------------*/
    //TODO: Anzeigestring weiterentwickeln
	public void setError(DTBException e)
	{
		// Errors reported through the callback are only printed to the console. The window shows
		// nothing and no reconnection is attempted here.
		System.out.println("Error:"+e);
	}
}
