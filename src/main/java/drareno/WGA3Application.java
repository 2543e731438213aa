/*
 * Runs a Swing window for a gas analyser box that is reached over USB or Bluetooth: it polls
 * measured values twice a second and offers freeze, print, null calibration, HC residue test, leak
 * test and a message list. The connection type and box code are read from a properties file at
 * construction and rewritten whenever the user picks USB or Bluetooth. Start calls
 * startMeasurement to open the hardware, and only on success startContinuousMeasurement launches
 * the polling thread. Each test button runs its own worker thread, which pauses polling through
 * the volatile invalidate flag while it talks to the device. stopMeasurement ends polling by
 * setting the stopped flag and waiting for the running flag to drop before it closes the hardware.
 */
package drareno;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import wga3.BMesswerte;
import wga3.DetailsBStatus;
import wga3.DetailsLecktestStatus;
import wga3.DetailsNullgasStatus;
import wga3.Lecktest;
import wga3.NullJustierung;
import wga3.Wga3Hardware;

import wow.basic.communication.SerialPortInfo;
import wow.communication.BluetoothCommunicationDriver;

/**
 * Main window. It holds every widget as a field so that the worker threads, the resize listener
 * and the print routine can reach them. Shared state between the event thread and the worker
 * threads is kept in volatile flags and in the wga3 field.
 */
public class WGA3Application extends JFrame {
	
	/**
	 * Relative name, so the file is resolved against the working directory. The constructor reads
	 * it, and the Bluetooth and USB handlers rewrite it.
	 */
	public final static String PROPERTIES_FILE_NAME = "WGA3Application.properties";
	
	/**
	 * Each text table holds the English text at index 0 and the German text at index 1, and is
	 * indexed by language_id. Some entries end in a space so that they sit apart from the value on
	 * screen; printValues trims them.
	 */
	static String[] str_app                   = {"WGA3 Application 2.0.0", "WGA3 Anwendung 2.0.0"};
	static String[] str_settings_bt           = {"WGA3 Bluetooth Settings", "WGA3 Bluetooth Einstellungen"};
	static String[] str_mac_adr               = {"Boxcode","Boxcode"};
	static String[] str_title                 = {"WGA3 Gas Analyser", "WGA3 Abgasmessgerät"};
	static String[] str_hc                    = {"HC ", "HC "};
	static String[] str_co                    = {"CO ", "CO "};
	static String[] str_co_corr2              = {"CO corr 2-s ", "COkorr 2Takt "};
	static String[] str_co_corr4              = {"CO corr 4-s ", "COkorr 4Takt "};
	static String[] str_co2                   = {"CO2 ", "CO2 "};
	static String[] str_o2                    = {"O2 ", "O2 "};
	static String[] str_lambda                = {"LAMBDA ","LAMBDA "};
	static String[] str_rpm                   = {"RPM ","U/MIN "};
	static String[] str_temp                  = {"TEMP ","TEMP "};
	static String[] str_pef                   = {"PEF ","PEF "};
	/**
	 * Unit texts start with two spaces so that the left-aligned unit column keeps a gap after the
	 * right-aligned value column.
	 */
	static String[] str_volpercent            = {"  vol %", "  vol %"};
	static String[] str_volppm                = {"  vol ppm", "  vol ppm"};
	static String[] str_degreecelcius         = {"  °C", "  °C"};
	static String[] str_oneperminute          = {"  1/min", "  1/min"};
	static String[] str_freeze                = {"Freeze", "Einfrieren"};
	static String[] str_unfreeze              = {"Unfreeze", "Fortsetzen"};
	static String[] str_start                 = {"Start", "Starten"};
	static String[] str_stop                  = {"Stop", "Stoppen"};
	static String[] str_print                 = {"Print", "Drucken"};
	static String[] str_exit                  = {"Exit", "Beenden"};
	static String[] str_next                  = {"Next", "Weiter"};
	static String[] str_nullcal               = {"Null Calibration", "Nullgaskalibrierung"};
	static String[] str_hctest                = {"HC-Test", "HC-Rückstandstest"};
	static String[] str_leaktest              = {"Leaktest", "Lecktest"};
	static String[] str_bluetooth             = {"Bluetooth", "Bluetooth"};
	static String[] str_usb                   = {"USB", "USB"};
	static String[] str_seconds               = {"Sec", "sec"};
	static String[] str_bench                 = {"Bench", "Messbank"};
	static String[] str_service               = {"Service", "Service"};
	static String[] str_measurment            = {"Measurement", "Messung"};
	static String[] str_starting              = {"Starting", "Starte"};
	static String[] str_required              = {"Required", "erforderlich"};
	static String[] str_requiredsoon          = {"Required Soon", "bald erforderlich"};
	static String[] str_pumpon                = {"Pump On", "Pumpe an"};
	static String[] str_pumpoff               = {"Pump Off", "Pumpe aus"};
	static String[] str_gascal                = {"Gas Calibration", "Gaskalibierierung"};
	static String[] str_o2sensor              = {"O2-Sensor", "Sauerstoffsensor"};
	static String[] str_voltage               = {"Voltage","Spannung"};
	static String[] str_exchange              = {"Exchange","Austausch"};
	static String[] str_valuesfrozen          = {"Values Frozen", "Werte eingefroren"};
	static String[] str_ok                    = {"Ok", "Ok"};
	static String[] str_notok                 = {"Not Ok", "nicht Ok"};
	static String[] str_cancel                = {"Cancel", "Abbrechen"};
	static String[] str_hcerror               = {"HC-Test Error", "Fehler bei HC-Rückstandstest"};
	static String[] str_nullerror1            = {"Null Calibration Error 1", "Nullabgleich Fehler 1"};
	static String[] str_nullerror2            = {"Null Calibration Error 2", "Nullabgleich Fehler 2"};
	static String[] str_remainingtime         = {"Remaining Time", "verbleibende Zeit"};
	static String[] str_running               = {"Running...", "in Bearbeitung..."};
	static String[] str_closepneumatic        = {"Close Probe", "Abgassonde abdichten"};
	static String[] str_openpneumatic         = {"Open Probe", "Abgassonde öffnen"};
	static String[] str_leaktesterror1        = {"Unable to produce Pressure", "Unterdruck kann nicht aufgebaut werden"};
	static String[] str_leaktesterror2        = {"Unable to maintain Pressure", "Unterdruck kann nicht gehalten werden"};
	static String[] str_switch_usb            = {"Switched to USB mode", "USB Modus aktiviert"};
	static String[] str_switch_bluetooth      = {"Switched to Bluetooth mode", "Bluetooth Modus aktiviert"};
	static String[] str_messages              = {"Messages", "Meldungen"};
	
	/**
	 * Texts written to the status line by the start button, startMeasurement and stopMeasurement.
	 */
	static String[] msg_starting_measurement         = {"Starting Measurement...","Messung wird gestartet..."};
	static String[] msg_starting_measurement_success = {"Measurement Started.","Messung gestartet."};
	static String[] msg_starting_measurement_error   = {"Measurement Could Not Be Started.","Messung konnte nicht gestartet werden."};
	static String[] msg_stopping_measurement         = {"Stopping Measurement...","Messung wird gestoppt..."};
	static String[] msg_stopping_measurement_success = {"Measurement Stopped.","Messung gestoppt."};
	
	

	/**
	 * Base window size. The resize listener divides the current frame size by these values to
	 * scale every font, so changing them changes the size at which fonts appear at their base
	 * point size.
	 */
	private int initHeigth = 480;
	private int initWidth = 640;
	/**
	 * Base fonts: initFont for labels, values and units, initFont1 for buttons and the status
	 * line, initFont2 for the title. The resize listener derives scaled copies from them and never
	 * changes the originals.
	 */
	private Font initFont = new Font("Arial",Font.BOLD, 22);
	private Font initFont1 = new Font("Arial",Font.BOLD, 17);
	private Font initFont2 = new Font("Arial",Font.BOLD, 30);
	/**
	 * True while the device has been told to freeze its values. The freeze button toggles it,
	 * startMeasurement clears it, and stopMeasurement sends the unfreeze command before clearing
	 * it.
	 */
	private boolean freeze_value = false;
	/**
	 * True only between a successful startMeasurement and the next stopMeasurement; it decides
	 * whether the start/stop button starts or stops.
	 */
	private boolean start_value = false;
	/**
	 * Hardware handle. A new one is built on every start, and it is set back to null after a
	 * failed start or a stop, so every user of it relies on a measurement being active.
	 */
	private Wga3Hardware wga3;
	/**
	 * running is set by the polling thread for as long as its loop runs, stopped is set by
	 * stopMeasurement to end that loop, and invalidate is set by the test threads so that the loop
	 * skips its device reads. All three are volatile because the event thread and the worker
	 * threads read and write them.
	 */
	private volatile boolean continiousMeassurment_running;
	private volatile boolean continiousMeassurment_stopped;
	private volatile boolean continiousMeassurment_invalidate;
	/**
	 * Settings loaded from PROPERTIES_FILE_NAME. Both connection buttons write com_type and
	 * mac_adr back into the same object, so any other keys read at start are kept in the rewritten
	 * file.
	 */
	private Properties app_settings;
	/**
	 * Stays None unless the settings file or a connection button sets it; startConfigIsValid
	 * allows starting only for USB, or for Bluetooth with a non-empty box code.
	 */
	private CommunicationType com_type = CommunicationType.None;
	private String mac_adr = "";
	/**
	 * Set only when the property au.fakeerrors equals "true". The constructor then fills messages
	 * with every known code and enables the Messages button before any device is connected.
	 */
	boolean patch_errors = false;
	/**
	 * Codes handed to the message window. Each update that the polling thread queues replaces this
	 * list with the result of getMessageCodes.
	 */
	private Vector<Integer> messages = new Vector<Integer>();
	/**
	 * Set by the Cancel button and read only by the HC test loop. Showing or hiding the Cancel
	 * button resets it, so a press from an earlier run cannot cancel the next test.
	 */
	private volatile boolean cancel_detected = false;
	
	private JLabel label_o2;
	private JLabel label_co2;
	private JLabel label_co;
	private JLabel label_co_corr4;
	private JLabel label_co_corr2;
	private JLabel label_hc;
	private JLabel label_lambda;
	private JLabel label_temp;
	private JLabel label_pef;
	private JLabel label_logo;
	private JLabel label_title;
	private JLabel label_title1;
	private JLabel label_title2;
	private JLabel label_title3;
	
	private JTextField unit_o2;
	private JTextField unit_co2;
	private JTextField unit_co;
	private JTextField unit_co_corr2;
	private JTextField unit_co_corr4;
	private JTextField unit_hc;
	private JTextField unit_lambda;
	private JTextField unit_temp;
	private JTextField unit_pef;
	
	private JTextField edit_o2;
	private JTextField edit_co2;
	private JTextField edit_co;
	private JTextField edit_co_corr2;
	private JTextField edit_co_corr4;
	private JTextField edit_hc;
	private JTextField edit_lambda;
	private JTextField edit_temp;
	private JTextField edit_pef;
	/**
	 * One-line status display. The polling updates, the test threads and the start/stop methods
	 * all overwrite it.
	 */
	private JTextField edit_status;
	
	private JButton button_start_stop;
	private JButton button_freeze_unfreeze;
	private JButton button_print;
	private JButton button_nullcal;
	private JButton button_hctest;
	private JButton button_leaktest;
	private JButton button_bluetooth;
	private JButton button_usb;
	private JButton button_exit;
	/**
	 * Shown only while waitForUserConfirmation is waiting; its listener is added and removed
	 * there.
	 */
	private JButton button_next;
	/**
	 * Visible only during the HC test, between enableCancelButton and disableCancelButton.
	 */
	private JButton button_cancel;
	private JButton button_messages;
	
	
	/**
	 * 0 selects English and 1 German in every text table; main accepts only these two values.
	 */
	private int language_id;
	/**
	 * Set by the Next button on the event thread and polled by a worker thread in
	 * waitForUserConfirmation, hence volatile.
	 */
	private volatile boolean userConfirmation = false;
	

	/**
	 * Takes the language from the first argument. Only 0 or 1 are accepted; a missing, non-numeric
	 * or out-of-range argument keeps the default 1. For example, "0" gives English, while "2" or
	 * "en" gives German.
	 */
	public static void main(String[] args) {
		int language_id = 1;
		if (args.length > 0) {
			try {
				int par = Integer.parseInt(args[0]);
				if ((par >= 0) && (par <= 1))
					language_id = par;
			} catch (Exception e) {
			}
		}
		// The constructor makes the frame visible through initUI, so no reference needs to be kept
		// here.
		new WGA3Application(language_id);
	}
	
	
	/**
	 * Loads the settings first and then builds the UI. Any failure while reading settings is
	 * printed, and the field defaults stay in place (com_type None, empty box code), which leaves
	 * Start disabled.
	 */
	public WGA3Application(int language_id) {
		super(str_app[language_id]);
		{
			this.language_id = language_id;
			try {
				app_settings = new Properties();
				File app_file = new File(PROPERTIES_FILE_NAME);
				// Without a settings file the Properties object stays empty, so every getProperty
				// below returns its default.
				if (app_file.exists()) {
					FileInputStream fs = new FileInputStream(app_file);
					try {
						app_settings.load(fs);
					} finally {
						fs.close();
					}
				}
				// Only the exact string "true" turns the fake message list on; any other value,
				// including "TRUE", leaves it off.
				patch_errors = "true".equals(app_settings.getProperty("au.fakeerrors","false"));
				mac_adr = app_settings.getProperty("mac_adr", "");
				String com_type_str = app_settings.getProperty("com_type", "None");
				// None is passed as the fallback for a value that parseCommunicationType does not
				// map to a type.
				com_type = CommunicationType.parseCommunicationType(com_type_str,CommunicationType.None);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// initUI must run after the settings are loaded, because it computes the initial
			// enabled state of Start from com_type and mac_adr.
			initUI();
			// This comes after initUI because button_messages is created there.
			if (this.patch_errors) {
				this.messages = getAllMessages();
				button_messages.setEnabled(true);
			}
		}
	}

	
	/**
	 * Builds the title bar, a 13-row by 4-column grid of label, value, unit and action button, and
	 * a status row with Cancel and Next around the status field. It also wires every button
	 * listener and the font-scaling resize listener, then shows the frame.
	 */
	private void initUI() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		// Title
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		// The logo is loaded as a classpath resource, so the image has to be packaged next to the
		// classes under /drareno/images.
		label_logo = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/drareno/images/wow_logo.gif"))),JLabel.RIGHT);
		label_title = new JLabel("   "+ str_title[language_id] + "   ");
		label_title1 = new JLabel("   ");
		label_title2 = new JLabel("   ");
		label_title3 = new JLabel("   ");
		label_title.setFont(initFont2);
		label_logo.setOpaque(true);
		label_logo.setForeground(Color.white);
		label_logo.setBackground(new Color(100,100,100));
		label_title.setOpaque(true);
		label_title.setForeground(Color.white);
		label_title.setBackground(new Color(100,100,100));
		label_title1.setOpaque(true);
		label_title1.setForeground(Color.white);
		label_title1.setBackground(new Color(100,100,100));
		label_title2.setOpaque(true);
		label_title2.setForeground(Color.white);
		label_title2.setBackground(new Color(100,100,100));
		label_title3.setOpaque(true);
		label_title3.setForeground(Color.white);
		label_title3.setBackground(new Color(100,100,100));
		titlePanel.add(label_logo,BorderLayout.CENTER);
		titlePanel.add(label_title,BorderLayout.WEST);
		titlePanel.add(label_title1,BorderLayout.NORTH);
		titlePanel.add(label_title2,BorderLayout.SOUTH);
		titlePanel.add(label_title3,BorderLayout.EAST);
		mainPanel.add(titlePanel,BorderLayout.NORTH);
		// Data
		JPanel mainContentPanel = new JPanel();
		mainContentPanel.setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		// 13 rows hold one blank row, nine measurement rows, two blank rows and a bottom row with
		// three grey cells and Exit, which is 52 cells. The add calls below must keep that count
		// and order, or rows shift.
		contentPanel.setLayout(new GridLayout(13,4,0,2));
		contentPanel.setBackground(new Color(240,240,240));
		
		label_o2 = new JLabel(str_o2[language_id]);
		label_co2 = new JLabel(str_co2[language_id]);
		label_co = new JLabel(str_co[language_id]);
		label_co_corr2 = new JLabel(str_co_corr2[language_id]);
		label_co_corr4 = new JLabel(str_co_corr4[language_id]);
		label_hc = new JLabel(str_hc[language_id]);
		label_lambda = new JLabel(str_lambda[language_id]);
		label_temp = new JLabel(str_temp[language_id]);
		label_pef = new JLabel(str_pef[language_id]);
			
		// The placeholder ends with three spaces, like the formatted values written by the polling
		// thread, so that placeholders and numbers line up in the right-aligned column.
		edit_o2 = new JTextField("---   ");
		edit_co2 = new JTextField("---   ");
		edit_co = new JTextField("---   ");
		edit_co_corr2 = new JTextField("---   ");
		edit_co_corr4 = new JTextField("---   ");
		edit_hc = new JTextField("---   ");
		edit_lambda = new JTextField("---   ");
		edit_temp = new JTextField("---   ");
		edit_pef = new JTextField("---   ");
		
		unit_o2 = new JTextField(str_volpercent[language_id]);
		unit_co2 = new JTextField(str_volpercent[language_id]);
		unit_co = new JTextField(str_volpercent[language_id]);
		unit_co_corr2 = new JTextField(str_volpercent[language_id]);
		unit_co_corr4 = new JTextField(str_volpercent[language_id]);
		unit_hc = new JTextField(str_volppm[language_id]);
		// Lambda and PEF have no unit, so their unit fields hold only spaces.
		unit_lambda = new JTextField("  ");
		unit_temp = new JTextField(str_degreecelcius[language_id]);
		unit_pef = new JTextField("  ");

		label_o2.setFont(initFont);
		label_co2.setFont(initFont);
		label_co.setFont(initFont);
		label_co_corr2.setFont(initFont);
		label_co_corr4.setFont(initFont);
		label_hc.setFont(initFont);
		label_lambda.setFont(initFont);
		label_temp.setFont(initFont);
		label_pef.setFont(initFont);
		label_o2.setHorizontalAlignment(SwingConstants.RIGHT);
		label_co2.setHorizontalAlignment(SwingConstants.RIGHT);
		label_co.setHorizontalAlignment(SwingConstants.RIGHT);
		label_co_corr2.setHorizontalAlignment(SwingConstants.RIGHT);
		label_co_corr4.setHorizontalAlignment(SwingConstants.RIGHT);
		label_hc.setHorizontalAlignment(SwingConstants.RIGHT);
		label_lambda.setHorizontalAlignment(SwingConstants.RIGHT);
		label_temp.setHorizontalAlignment(SwingConstants.RIGHT);
		label_pef.setHorizontalAlignment(SwingConstants.RIGHT);
		
		unit_o2.setFont(initFont);
		unit_co2.setFont(initFont);
		unit_co.setFont(initFont);
		unit_co_corr2.setFont(initFont);
		unit_co_corr4.setFont(initFont);
		unit_hc.setFont(initFont);
		unit_lambda.setFont(initFont);
		unit_temp.setFont(initFont);
		unit_pef.setFont(initFont);
		unit_o2.setHorizontalAlignment(SwingConstants.LEFT);
		unit_co2.setHorizontalAlignment(SwingConstants.LEFT);
		unit_co.setHorizontalAlignment(SwingConstants.LEFT);
		unit_co_corr2.setHorizontalAlignment(SwingConstants.LEFT);
		unit_co_corr4.setHorizontalAlignment(SwingConstants.LEFT);
		unit_hc.setHorizontalAlignment(SwingConstants.LEFT);
		unit_lambda.setHorizontalAlignment(SwingConstants.LEFT);
		unit_temp.setHorizontalAlignment(SwingConstants.LEFT);
		unit_pef.setHorizontalAlignment(SwingConstants.LEFT);
		unit_o2.setEditable(false);
		unit_co2.setEditable(false);
		unit_co.setEditable(false);
		unit_co_corr2.setEditable(false);
		unit_co_corr4.setEditable(false);
		unit_hc.setEditable(false);
		unit_lambda.setEditable(false);
		unit_temp.setEditable(false);
		unit_pef.setEditable(false);
		unit_o2.setBackground(Color.white);
		unit_co2.setBackground(Color.white);
		unit_co.setBackground(Color.white);
		unit_co_corr2.setBackground(Color.white);
		unit_co_corr4.setBackground(Color.white);
		unit_hc.setBackground(Color.white);
		unit_lambda.setBackground(Color.white);
		unit_temp.setBackground(Color.white);
		unit_pef.setBackground(Color.white);
		unit_o2.setBorder(BorderFactory.createEmptyBorder());
		unit_co2.setBorder(BorderFactory.createEmptyBorder());
		unit_co.setBorder(BorderFactory.createEmptyBorder());
		unit_co_corr2.setBorder(BorderFactory.createEmptyBorder());
		unit_co_corr4.setBorder(BorderFactory.createEmptyBorder());
		unit_hc.setBorder(BorderFactory.createEmptyBorder());
		unit_lambda.setBorder(BorderFactory.createEmptyBorder());
		unit_temp.setBorder(BorderFactory.createEmptyBorder());
		unit_pef.setBorder(BorderFactory.createEmptyBorder());
		
		edit_o2.setFont(initFont);
		edit_co2.setFont(initFont);
		edit_co.setFont(initFont);
		edit_co_corr2.setFont(initFont);
		edit_co_corr4.setFont(initFont);
		edit_hc.setFont(initFont);
		edit_lambda.setFont(initFont);
		edit_temp.setFont(initFont);
		edit_pef.setFont(initFont);
		edit_o2.setEditable(false);
		edit_co2.setEditable(false);
		edit_co.setEditable(false);
		edit_co_corr2.setEditable(false);
		edit_co_corr4.setEditable(false);
		edit_hc.setEditable(false);
		edit_lambda.setEditable(false);
		edit_temp.setEditable(false);
		edit_pef.setEditable(false);
		edit_o2.setBackground(Color.white);
		edit_co2.setBackground(Color.white);
		edit_co.setBackground(Color.white);
		edit_co_corr2.setBackground(Color.white);
		edit_co_corr4.setBackground(Color.white);
		edit_hc.setBackground(Color.white);
		edit_lambda.setBackground(Color.white);
		edit_temp.setBackground(Color.white);
		edit_pef.setBackground(Color.white);
		edit_o2.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_co2.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_co.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_co_corr2.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_co_corr4.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_hc.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_lambda.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_temp.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_pef.setHorizontalAlignment(SwingConstants.RIGHT);
		edit_o2.setBorder(BorderFactory.createEmptyBorder());
		edit_co2.setBorder(BorderFactory.createEmptyBorder());
		edit_co.setBorder(BorderFactory.createEmptyBorder());
		edit_co_corr2.setBorder(BorderFactory.createEmptyBorder());
		edit_co_corr4.setBorder(BorderFactory.createEmptyBorder());
		edit_hc.setBorder(BorderFactory.createEmptyBorder());
		edit_lambda.setBorder(BorderFactory.createEmptyBorder());
		edit_temp.setBorder(BorderFactory.createEmptyBorder());
		edit_pef.setBorder(BorderFactory.createEmptyBorder());
		
		// Disabled until startMeasurement calls enableFunctionButtons, because freezing needs an
		// open device.
		button_freeze_unfreeze = new JButton(str_freeze[language_id]);
		button_freeze_unfreeze.setFont(initFont1);
		button_freeze_unfreeze.setEnabled(false);
		button_freeze_unfreeze.setHorizontalAlignment(SwingConstants.LEFT);
		// Swing delivers MouseListener calls even to a disabled button, so each press handler
		// checks isEnabled itself. mousePressed fires on the press, not on a full click.
		button_freeze_unfreeze.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_freeze_unfreeze.isEnabled()) return;
				// The flag is flipped before the command is sent, and the command chosen follows
				// the new value. For example, a press while unfrozen sets the flag to true and
				// sends EINFRIEREN_Start; if that throws, the catch flips the flag back to false.
				freeze_value = !freeze_value;
				try {
					if (freeze_value) {
						// stopMeasurement also sends EINFRIEREN_Ende.
						wga3.bMesswerteEinfrieren(Wga3Hardware.EINFRIEREN_Start);
					} else {
						wga3.bMesswerteEinfrieren(Wga3Hardware.EINFRIEREN_Ende);
					}
					// The label is updated only after the command succeeded, so it still shows the
					// old action when the send fails.
					updateFreezeButtonText();
				} catch (Exception e) {
					e.printStackTrace();
					// The box did not take the command, so the flag keeps its state.
					freeze_value = !freeze_value;
				}
			}
		});
		
		button_print = new JButton(str_print[language_id]);
		button_print.setFont(initFont1);
		button_print.setEnabled(false);
		button_print.setHorizontalAlignment(SwingConstants.LEFT);
		button_print.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_print.isEnabled()) return;
				printValues();
			}
		});
		
		button_nullcal = new JButton(str_nullcal[language_id]);
		button_nullcal.setFont(initFont1);
		button_nullcal.setEnabled(false);
		button_nullcal.setHorizontalAlignment(SwingConstants.LEFT);
		button_nullcal.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_nullcal.isEnabled()) return;
				// The calibration runs on its own thread because it sleeps and polls the device
				// for many seconds, which would freeze the window on the event thread.
				Thread t = new Thread() {
					public void run() {
						disableFunctionButtons();
						button_start_stop.setEnabled(false);
						// While invalidate is set, the polling thread skips its device reads, so
						// only this thread talks to the device during the calibration.
						continiousMeassurment_invalidate = true;
						try {
							// The polling loop sleeps 500 ms between passes, so waiting one second
							// lets a read that began before the flag was set finish before the
							// calibration starts.
							Thread.sleep(1000);
							clearAllValues();
							// On false, performNullCal has already stopped the measurement and
							// enabled Start, so this thread returns without enabling the
							// function buttons.
							if (!performNullCal()) return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is reached on success and also after an exception, so polling
						// resumes and the buttons come back even when the calibration threw.
						continiousMeassurment_invalidate = false;
						button_start_stop.setEnabled(true);
						enableFunctionButtons();
					}
				};
				t.start();
			}
		});
		
		button_hctest = new JButton(str_hctest[language_id]);
		button_hctest.setFont(initFont1);
		button_hctest.setEnabled(false);
		button_hctest.setHorizontalAlignment(SwingConstants.LEFT);
		button_hctest.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_hctest.isEnabled()) return;
				Thread t = new Thread() {
					public void run() {
						// Everything except Exit, Bluetooth, USB and the new Cancel button is
						// locked while the HC test runs.
						disableFunctionButtons();
						button_start_stop.setEnabled(false);
						enableCancelButton();
						try {
							// The inner finally always hides the Cancel button, including on the
							// early returns after a timeout or a failed null calibration.
							continiousMeassurment_invalidate = true;
							try {
								Thread.sleep(1000);
								clearAllValues();
								// valid_hc_time counts consecutive passes with a low HC reading,
								// and ticker counts all passes. Each pass sleeps one second, so
								// both roughly count seconds.
								int valid_hc_time = 0;
								int ticker = 0;
								while(true) {
									ticker++;
									if (cancel_detected) {
										edit_status.setText(str_hctest[language_id] + " - " + str_cancel[language_id]);
										Thread.sleep(1000);
										break;
									}
									// After 500 passes of about one second each, the test gives
									// up, waits for Next, stops the measurement and returns
									// without re-enabling the function buttons.
									if (ticker > 500) {
										edit_status.setText(str_hctest[language_id] + " - " + str_hcerror[language_id]);
										waitForUserConfirmation();
										stopMeasurement();
										return;
									}
									// Integer.MIN_VALUE marks "no reading". It is used when the
									// device reports no values, and it keeps the status text at
									// "---".
									int current_hc = Integer.MIN_VALUE;
									String hc_text = "---";
									BMesswerte messwerte = wga3.getBMesswerte();
									// Refreshing the error state here is what lets
									// errorNullgasExists below see a null gas error raised during
									// the test.
									wga3.err.updateStatus(messwerte.meldFehlZ,messwerte.status,messwerte.bStatus);
									final DetailsBStatus bs = new DetailsBStatus(messwerte.bStatus);
									if (bs.messwerteVorhanden) {
										current_hc = messwerte.hc;
										if (current_hc != Integer.MIN_VALUE) {
											hc_text = current_hc + " ppm";
										}
									}
									// A reading of 20 ppm or less extends the run, and any higher
									// or missing reading resets it to zero. For example, readings
									// 10, 10, 25 give counts 1, 2, 0.
									if ((current_hc != Integer.MIN_VALUE) && (current_hc <= 20)) {
										valid_hc_time++;
									} else {
										valid_hc_time = 0;
									}
									// The count is raised before this check, so the test passes on
									// the 16th consecutive low reading, about 16 seconds into the
									// run. Pass 15 reaches only 15 and keeps waiting.
									if (valid_hc_time > 15) {
										edit_status.setText(str_hctest[language_id] + " - " + str_ok[language_id]);
										Thread.sleep(1000);
										break;
									} else {
										edit_status.setText(str_hctest[language_id] + " (" + hc_text + ")");
										Thread.sleep(1000);
									}
									// A null gas error during the test triggers a full null
									// calibration. The low-reading run then starts over, because
									// the calibration time does not count. A failed calibration
									// has already stopped the measurement, so the thread just
									// returns.
									if (wga3.err.errorNullgasExists()) {
										if (!performNullCal()) return;
										valid_hc_time = 0;
									}
								}
							} finally {
								// Hide cancel button
								disableCancelButton();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is reached after a pass, a cancel or an exception; the timeout and
						// failed-calibration paths return earlier and skip it.
						continiousMeassurment_invalidate = false;
						button_start_stop.setEnabled(true);
						enableFunctionButtons();
					}
				};
				t.start();
			}
		});
		
		button_leaktest = new JButton(str_leaktest[language_id]);
		button_leaktest.setFont(initFont1);
		button_leaktest.setEnabled(false);
		button_leaktest.setHorizontalAlignment(SwingConstants.LEFT);
		button_leaktest.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_leaktest.isEnabled()) return;
				Thread t = new Thread() {
					public void run() {
						disableFunctionButtons();
						button_start_stop.setEnabled(false);
						continiousMeassurment_invalidate = true;
						try {
							Thread.sleep(1000);
							clearAllValues();
							// After the start the status is polled every 333 ms until the device
							// reports ok or cancelled.
							wga3.lecktestKontroll(Wga3Hardware.LECKTEST_Start);
							// Each pass reads the leak-test status and reacts to its flags in a
							// fixed priority: first the request to seal the probe, then the
							// request to open it, then the plain states.
							while (true) {
								Thread.sleep(333);
								Lecktest leakTest = wga3.lecktestKontroll(Wga3Hardware.LECKTEST_ReadStatus);
								DetailsLecktestStatus status = new DetailsLecktestStatus(leakTest.status);
								// The device waits for the probe to be sealed. This thread blocks
								// until Next is pressed and only then tells the device to
								// continue.
								if (status.lecktestWarteAbdichtungAnbringen) {
									edit_status.setText(str_leaktest[language_id] + " - " + str_closepneumatic[language_id]);
									waitForUserConfirmation();
									// LECKTEST_Continue is sent only after the user confirms the
									// probe is sealed, so the device continues the test.
									wga3.lecktestKontroll(Wga3Hardware.LECKTEST_Continue);
								} else if (status.lecktestWarteAbdichtungEntfernen) {
									edit_status.setText(str_leaktest[language_id] + " - " + str_openpneumatic[language_id]);
									// On an error the device first asks for the probe to be
									// opened. The user confirms that, then sees the error.
									// LECKTEST_Stop is sent, a second confirmation follows, and
									// the measurement is stopped.
									if (status.lecktestErrorDruckAufbau) {
										waitForUserConfirmation();
										edit_status.setText(str_leaktest[language_id] + " - " + str_leaktesterror1[language_id]);
										wga3.lecktestKontroll(Wga3Hardware.LECKTEST_Stop);
										waitForUserConfirmation();
										stopMeasurement();
										return;
									} else if (status.lecktestErrorDruckHalten) {
										waitForUserConfirmation();
										edit_status.setText(str_leaktest[language_id] + " - " + str_leaktesterror2[language_id]);
										wga3.lecktestKontroll(Wga3Hardware.LECKTEST_Stop);
										waitForUserConfirmation();
										stopMeasurement();
										return;
									}
								} else {
									// In this branch the two error flags only update the status
									// text and polling goes on. The loop ends here only on ok or
									// cancelled; error endings go through the open-probe branch
									// above.
									if (status.lecktestLaeuft) {
										edit_status.setText(str_leaktest[language_id] + " - " + str_running[language_id]);
									} else if (status.lecktestErrorDruckAufbau) {
										edit_status.setText(str_leaktest[language_id] + " - " + str_leaktesterror1[language_id]);
									} else if (status.lecktestErrorDruckHalten) {
										edit_status.setText(str_leaktest[language_id] + " - " + str_leaktesterror2[language_id]);
									} else if (status.lecktestOk) {
										edit_status.setText(str_leaktest[language_id] + " - " + str_ok[language_id]);
										Thread.sleep(1000);
										break;
									} else if (status.lecktestAbgebrochen) {
										edit_status.setText(str_leaktest[language_id] + " - " + str_cancel[language_id]);
										Thread.sleep(1000);
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is reached after ok, cancelled or an exception, but not after the
						// error returns, which leave the buttons as stopMeasurement set them.
						continiousMeassurment_invalidate = false;
						enableFunctionButtons();
						button_start_stop.setEnabled(true);
					}
				};
				t.start();
			}
		});
		
		button_bluetooth = new JButton(str_bluetooth[language_id]);
		button_bluetooth.setFont(initFont1);
		button_bluetooth.setHorizontalAlignment(SwingConstants.LEFT);
		button_bluetooth.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_bluetooth.isEnabled()) return;
				// Shows the current box code as the dialog's preset value. Cancelling returns null
				// and input that is blank after trimming is ignored; in both cases nothing is
				// saved and com_type stays as it was.
				boolean to_save = false;
				String input = null;
				try {
					input = (String)JOptionPane.showInputDialog(
					                    WGA3Application.this,
					                    str_mac_adr[language_id],
					                    str_settings_bt[language_id],
					                    JOptionPane.WARNING_MESSAGE,
					                    null,
					                    null,
					                    mac_adr);
				} catch (Exception ex) {
				}                    
				// Only a non-empty, trimmed code switches to Bluetooth. For example, "  ab12  " is
				// stored as "ab12".
				if (input != null) {
					input = input.trim();
					if (input.length() > 0) {
						mac_adr = input;
						com_type = CommunicationType.Bluetooth;
						to_save = true;
					}
				}
				if (to_save) {
					JOptionPane.showMessageDialog(WGA3Application.this, str_switch_bluetooth[language_id]);
					try {
						app_settings.setProperty("com_type",com_type.toString());
						app_settings.setProperty("mac_adr",mac_adr);
						// store writes every property held in app_settings, so keys read at start
						// such as au.fakeerrors survive the rewrite. A write failure is only
						// printed, and the in-memory choice still applies.
						FileOutputStream fs = new FileOutputStream(PROPERTIES_FILE_NAME);
						app_settings.store(fs, null);
						fs.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Start is re-evaluated after every press. startMeasurement disables this button
				// and stopMeasurement enables it again, so this runs only while no measurement is
				// active.
				button_start_stop.setEnabled(startConfigIsValid());
			}
		});

		button_usb = new JButton(str_usb[language_id]);
		button_usb.setFont(initFont1);
		button_usb.setHorizontalAlignment(SwingConstants.LEFT);
		button_usb.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_usb.isEnabled()) return;
				// Switching to USB asks nothing and keeps mac_adr, so the stored box code is still
				// in the file for a later Bluetooth start.
				JOptionPane.showMessageDialog(WGA3Application.this, str_switch_usb[language_id]);
				com_type = CommunicationType.USB;
				try {
					app_settings.setProperty("com_type",com_type.toString());
					app_settings.setProperty("mac_adr",mac_adr);
					FileOutputStream fs = new FileOutputStream(PROPERTIES_FILE_NAME);
					app_settings.store(fs, null);
					fs.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				button_start_stop.setEnabled(startConfigIsValid());
			}
		});
		
		button_start_stop = new JButton(str_start[language_id]);
		button_start_stop.setFont(initFont1);
		// The initial state comes from the settings loaded in the constructor. With no settings
		// file this is false until a connection button is used.
		button_start_stop.setEnabled(startConfigIsValid());
		button_start_stop.setHorizontalAlignment(SwingConstants.LEFT);
		button_start_stop.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_start_stop.isEnabled()) return;
				// Starting runs on the event thread: startMeasurement opens the device, and only
				// if it returns true does the polling thread start. A failed start leaves its
				// error text in the status line.
				if (!start_value)
				{
					// Starting....
					edit_status.setText(msg_starting_measurement[WGA3Application.this.language_id]);
					// Build wga3 object....
					if (startMeasurement()) startContinuousMeasurement();
				} else {
					// Stopping....
					stopMeasurement();
				}
			}
		});

		button_messages = new JButton(str_messages[language_id]);
		button_messages.setFont(initFont1);
		button_messages.setEnabled(false);
		button_messages.setHorizontalAlignment(SwingConstants.LEFT);
		button_messages.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_messages.isEnabled()) return;
				// The window receives the current messages list and the language.
				// APPLICATION_EXCLUDE keeps it usable while modal dialogs of this application are
				// open.
				WGA3ApplicationMessages wnd = new WGA3ApplicationMessages(messages,WGA3Application.this.language_id);
				wnd.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
				wnd.setVisible(true);
			}
		});
		
		button_exit = new JButton(str_exit[language_id]);
		button_exit.setFont(initFont1);
		button_exit.setHorizontalAlignment(SwingConstants.CENTER);
		// Exit has no enabled check and is always available. shutdown stops any running
		// measurement before the JVM exits.
		button_exit.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				WGA3Application.this.shutdown();
			}
		});

		// First grid row: four blank cells as a spacer above the measurement rows.
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		
		contentPanel.add(label_hc);
		contentPanel.add(edit_hc);
		contentPanel.add(unit_hc);
		contentPanel.add(button_start_stop);
		contentPanel.add(label_co);
		contentPanel.add(edit_co);
		contentPanel.add(unit_co);
		contentPanel.add(button_freeze_unfreeze);
		contentPanel.add(label_co_corr2);
		contentPanel.add(edit_co_corr2);
		contentPanel.add(unit_co_corr2);
		contentPanel.add(button_print);
		contentPanel.add(label_co_corr4);
		contentPanel.add(edit_co_corr4);
		contentPanel.add(unit_co_corr4);
		contentPanel.add(button_nullcal);
		contentPanel.add(label_co2);
		contentPanel.add(edit_co2);
		contentPanel.add(unit_co2);
		contentPanel.add(button_hctest);
		contentPanel.add(label_o2);
		contentPanel.add(edit_o2);
		contentPanel.add(unit_o2);
		contentPanel.add(button_leaktest);
		contentPanel.add(label_lambda);
		contentPanel.add(edit_lambda);
		contentPanel.add(unit_lambda);
		contentPanel.add(button_bluetooth);
		contentPanel.add(label_temp);
		contentPanel.add(edit_temp);
		contentPanel.add(unit_temp);
		contentPanel.add(button_usb);
		contentPanel.add(label_pef);
		contentPanel.add(edit_pef);
		contentPanel.add(unit_pef);
		contentPanel.add(button_messages);
		
		// Two blank rows, then three grey filler cells with Exit in the last column.
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		contentPanel.add(new JLabel(" "));
		{
			JLabel label1 = new JLabel(" ");
			JLabel label2 = new JLabel(" ");
			JLabel label3 = new JLabel(" ");
			label1.setBackground(new Color(100,100,100));
			label2.setBackground(new Color(100,100,100));
			label3.setBackground(new Color(100,100,100));
			label1.setOpaque(true);
			label2.setOpaque(true);
			label3.setOpaque(true);
			contentPanel.add(label1);
			contentPanel.add(label2);
			contentPanel.add(label3);
			contentPanel.add(button_exit);
		}
		mainContentPanel.add(contentPanel,BorderLayout.CENTER);
		
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		edit_status = new JTextField();
		edit_status.setFont(initFont1);
		edit_status.setEditable(false);
		edit_status.setBackground(Color.white);
		edit_status.setHorizontalAlignment(SwingConstants.CENTER);
		button_next = new JButton(str_next[language_id]);
		button_next.setFont(initFont1);
		button_next.setHorizontalAlignment(SwingConstants.CENTER);
		button_next.setVisible(false);
		button_cancel = new JButton(str_cancel[language_id]);
		button_cancel.setFont(initFont1);
		button_cancel.setHorizontalAlignment(SwingConstants.CENTER);
		button_cancel.setVisible(false);
		// Only sets the flag; the HC test loop sees it at the start of its next pass, so
		// cancelling can take up to about one second.
		button_cancel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (!button_cancel.isVisible()) return;
				if (!button_cancel.isEnabled()) return;
				cancel_detected = true;
			}
		});
		
		statusPanel.add(edit_status,BorderLayout.CENTER);
		statusPanel.add(button_next,BorderLayout.EAST);
		statusPanel.add(button_cancel,BorderLayout.WEST);
		mainContentPanel.add(statusPanel,BorderLayout.NORTH);
		mainPanel.add(mainContentPanel,BorderLayout.CENTER);
		this.getContentPane().add(mainPanel);
		setSize(this.initWidth,this.initHeigth);
		// Fonts scale with the smaller of the width and height ratios, so text fits both ways. For
		// example, a 960x600 frame gives 1.5 and 1.25, so the scale is 1.25, and sizes 22, 17 and
		// 30 become 27, 21 and 37 after the int cast truncates.
		mainPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int actualWidth = WGA3Application.this.getSize().width;
				int actualHeight = WGA3Application.this.getSize().height;
				double factorX = (double)actualWidth/WGA3Application.this.initWidth;
				double factorY = (double)actualHeight/WGA3Application.this.initHeigth;
				// The frame size, including its borders, is divided by the base size rather than
				// by the panel size.
				double scale = factorX < factorY ? factorX : factorY;
				Font font = new Font(
						WGA3Application.this.initFont.getFontName(),
						WGA3Application.this.initFont.getStyle(),
						(int)(WGA3Application.this.initFont.getSize()*scale)
               );
				Font font1 = new Font(
						WGA3Application.this.initFont1.getFontName(),
						WGA3Application.this.initFont1.getStyle(),
						(int)(WGA3Application.this.initFont1.getSize()*scale)
               );
				Font font2 = new Font(
						WGA3Application.this.initFont2.getFontName(),
						WGA3Application.this.initFont2.getStyle(),
						(int)(WGA3Application.this.initFont2.getSize()*scale)
               );
				
	
				WGA3Application.this.label_o2.setFont(font);
				WGA3Application.this.label_co2.setFont(font);
				WGA3Application.this.label_co.setFont(font);
				WGA3Application.this.label_co_corr2.setFont(font);
				WGA3Application.this.label_co_corr4.setFont(font);
				WGA3Application.this.label_hc.setFont(font);
				WGA3Application.this.label_lambda.setFont(font);
				WGA3Application.this.label_temp.setFont(font);
				WGA3Application.this.label_pef.setFont(font);
				WGA3Application.this.label_title.setFont(font2);
				WGA3Application.this.unit_o2.setFont(font);
				WGA3Application.this.unit_co2.setFont(font);
				WGA3Application.this.unit_co.setFont(font);
				WGA3Application.this.unit_co_corr2.setFont(font);
				WGA3Application.this.unit_co_corr4.setFont(font);
				WGA3Application.this.unit_hc.setFont(font);
				WGA3Application.this.unit_lambda.setFont(font);
				WGA3Application.this.unit_temp.setFont(font);
				WGA3Application.this.unit_pef.setFont(font);
				WGA3Application.this.edit_o2.setFont(font);
				WGA3Application.this.edit_co2.setFont(font);
				WGA3Application.this.edit_co.setFont(font);
				WGA3Application.this.edit_co_corr2.setFont(font);
				WGA3Application.this.edit_co_corr4.setFont(font);
				WGA3Application.this.edit_hc.setFont(font);
				WGA3Application.this.edit_lambda.setFont(font);
				WGA3Application.this.edit_temp.setFont(font);
				WGA3Application.this.edit_pef.setFont(font);
				WGA3Application.this.edit_status.setFont(font1);
				WGA3Application.this.button_start_stop.setFont(font1);
				WGA3Application.this.button_freeze_unfreeze.setFont(font1);
				WGA3Application.this.button_print.setFont(font1);
				WGA3Application.this.button_exit.setFont(font1);
				WGA3Application.this.button_nullcal.setFont(font1);
				WGA3Application.this.button_hctest.setFont(font1);
				WGA3Application.this.button_leaktest.setFont(font1);
				WGA3Application.this.button_bluetooth.setFont(font1);
				WGA3Application.this.button_usb.setFont(font1);
				WGA3Application.this.button_next.setFont(font1);
				WGA3Application.this.button_cancel.setFont(font1);
				WGA3Application.this.button_messages.setFont(font1);
			}
		});
		// The window's close button does nothing, so the program ends only through Exit, which
		// stops the measurement first.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}
	
	
	/**
	 * The label names the action the next press performs: Unfreeze while frozen, Freeze otherwise.
	 */
	private void updateFreezeButtonText() {
		if (freeze_value) {
			button_freeze_unfreeze.setText(str_unfreeze[language_id]);
		} else {
			button_freeze_unfreeze.setText(str_freeze[language_id]);
		}
	}
	
	
	/**
	 * Needs an open wga3 and is called from worker threads by the calibration and HC test buttons.
	 * It returns true on ok or cancelled. It returns false after either error, once it has stopped
	 * the device's calibration, waited for Next and stopped the measurement.
	 */
	private boolean performNullCal() throws Exception {
		// Nullgaskalibrierung starten
		// After the start the status is polled every 333 ms. The loop has no pass limit and ends
		// only when the device reports ok, cancelled or one of the two errors.
		wga3.nullgasKontroll(Wga3Hardware.NULL_KALIBRATION_Start);
		while (true) {
			Thread.sleep(333);
			NullJustierung nullCal = wga3.nullgasKontroll(Wga3Hardware.NULL_KALIBRATION_ReadStatus);
			DetailsNullgasStatus status = new DetailsNullgasStatus(nullCal.status);
			// The checks run in this order, so a status with several flags set is handled by the
			// first match. A status with none of the flags set just polls again.
			if (status.nullgasKallibrationOk) {
				edit_status.setText(str_nullcal[language_id] + " - " + str_ok[language_id]);
				Thread.sleep(1000);
				break;
			} else if (status.nullgasKallibrationAbgebrochen) {
				edit_status.setText(str_nullcal[language_id] + " - " + str_cancel[language_id]);
				Thread.sleep(1000);
				break;
			}
			else if (status.nullgasKallibrationError1) {
				edit_status.setText(str_nullcal[language_id] + " - " + str_nullerror1[language_id]);
				// NULL_KALIBRATION_Stop is sent on either error before the user confirms and the
				// measurement is stopped. The false return tells callers not to enable the function
				// buttons.
				wga3.nullgasKontroll(Wga3Hardware.NULL_KALIBRATION_Stop);
				waitForUserConfirmation();
				stopMeasurement();
				return false;
			}
			else if (status.nullgasKallibrationError2) {
				edit_status.setText(str_nullcal[language_id] + " - " + str_nullerror2[language_id]);
				wga3.nullgasKontroll(Wga3Hardware.NULL_KALIBRATION_Stop);
				waitForUserConfirmation();
				stopMeasurement();
				return false;
			}
			else if (status.nullgasKallibrationLaeuft) {
				// The remaining time is taken from the device on every pass, so the display counts
				// down in steps of about 333 ms plus the read time.
				edit_status.setText(str_nullcal[language_id] + " - " + str_remainingtime[language_id] + ": " + nullCal.zeit + " " + str_seconds[language_id]);
			}
		}
		return true;
	}

	
	/**
	 * Resetting the flag when the button appears keeps an old press from cancelling the new run.
	 */
	private void enableCancelButton() {
		button_cancel.setVisible(true);
		cancel_detected = false;
	}
	

	/**
	 * The flag is reset on hide as well, so no press is left pending between tests.
	 */
	private void disableCancelButton() {
		button_cancel.setVisible(false);
		cancel_detected = false;
	}
	
	
	/**
	 * Start/stop, Bluetooth and USB are not touched here; callers set them separately.
	 */
	private void disableFunctionButtons() {
		button_freeze_unfreeze.setEnabled(false);
		button_hctest.setEnabled(false);
		button_nullcal.setEnabled(false);
		button_leaktest.setEnabled(false);
		button_print.setEnabled(false);
		button_messages.setEnabled(false);
	}
	
	
	/**
	 * Messages stays disabled here. Each polling update enables it again when getMessageCodes
	 * finds any code.
	 */
	private void enableFunctionButtons() {
		button_freeze_unfreeze.setEnabled(true);
		button_hctest.setEnabled(true);
		button_nullcal.setEnabled(true);
		button_leaktest.setEnabled(true);
		button_print.setEnabled(true);
		button_messages.setEnabled(false);
	}

	
	/**
	 * Resets every value field to the same placeholder that initUI uses.
	 */
	private void clearAllValues() {
		edit_o2.setText("---   ");
		edit_co2.setText("---   ");
		edit_co.setText("---   ");
		edit_co_corr2.setText("---   ");
		edit_co_corr4.setText("---   ");
		edit_hc.setText("---   ");
		edit_lambda.setText("---   ");
		edit_temp.setText("---   ");
		edit_pef.setText("---   ");
	}
	
	
	/**
	 * Decides whether Start may be enabled. For example, Bluetooth with box code "" gives false,
	 * Bluetooth with any non-empty code gives true, USB always gives true, and None gives false.
	 */
	private boolean startConfigIsValid() {
		switch(com_type) {
			case None:
				return false;
			case USB:
				return true;
			case Bluetooth:
				if ("".equals(mac_adr)) return false;
				return true;
			default:
				return false;
		}
	}
	
	
	/**
	 * Prints a single page from the texts currently shown in the window, so frozen or placeholder
	 * values are printed as they appear. If the print dialog is cancelled, nothing is printed;
	 * print errors are only logged.
	 */
	private void printValues() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
				// Page index 0 is the only page. Returning NO_SUCH_PAGE for any later index ends
				// the job after one page.
				if (page > 0) {
					return Printable.NO_SUCH_PAGE;
				}
				Graphics2D g2d = (Graphics2D)g;
				g2d.translate(pf.getImageableX(), pf.getImageableY());
				// Drawing happens at quarter scale, so a 60-unit font prints at 15 points, and x
				// positions 150, 650 and 850 land 37.5, 162.5 and 212.5 points from the printable
				// left edge. Rows are 100 units, or 25 points, apart.
				g2d.scale(0.25d, 0.25d);
				Font font0 = new Font("Arial",Font.BOLD, 60);
				Font font1 = new Font("Arial",Font.PLAIN, 60);
				Font font2 = new Font("Arial",Font.BOLD, 80);
				g.setFont(font2);
				g.drawString(str_title[language_id], 150, 300);
				g.setFont(font0);
				g.drawString(WGA3Application.str_hc[language_id].trim(), 150, 450);
				g.drawString(WGA3Application.str_co[language_id].trim(), 150, 550);
				g.drawString(WGA3Application.str_co_corr2[language_id].trim(), 150, 650);
				g.drawString(WGA3Application.str_co_corr4[language_id].trim(), 150, 750);
				g.drawString(WGA3Application.str_co2[language_id].trim(), 150, 850);
				g.drawString(WGA3Application.str_o2[language_id].trim(), 150, 950);
				g.drawString(WGA3Application.str_lambda[language_id].trim(), 150, 1050);
				// The RPM row is printed as a label only; no value or unit is drawn at y 1150
				// because the window has no RPM field.
				g.drawString(WGA3Application.str_rpm[language_id].trim(), 150, 1150);
				g.drawString(WGA3Application.str_temp[language_id].trim(), 150, 1250);
				g.drawString(WGA3Application.str_pef[language_id].trim(), 150, 1350);
				g.setFont(font1);
				g.drawString(edit_hc.getText(), 650, 450);
				g.drawString(edit_co.getText(), 650, 550);
				g.drawString(edit_co_corr2.getText(), 650, 650);
				g.drawString(edit_co_corr4.getText(), 650, 750);
				g.drawString(edit_co2.getText(), 650, 850);
				g.drawString(edit_o2.getText(), 650, 950);
				g.drawString(edit_lambda.getText(), 650, 1050);
				g.drawString(edit_temp.getText(), 650, 1250);
				g.drawString(edit_pef.getText(), 650, 1350);
				g.drawString(unit_hc.getText(), 850, 450);
				g.drawString(unit_co.getText(), 850, 550);
				g.drawString(unit_co_corr2.getText(), 850, 650);
				g.drawString(unit_co_corr4.getText(), 850, 750);
				g.drawString(unit_co2.getText(), 850, 850);
				g.drawString(unit_o2.getText(), 850, 950);
				g.drawString(unit_lambda.getText(), 850, 1050);
				g.drawString(unit_temp.getText(), 850, 1250);
				g.drawString(unit_pef.getText(), 850, 1350);
				return Printable.PAGE_EXISTS;
			}
		});
		job.setJobName("Emission Values");
		// printDialog returns false when the user cancels, so print is called only after
		// confirmation.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns true only after the device has been opened and switched to measuring. On any failure
	 * it closes and drops the handle, restores the Start label, the connection buttons and the
	 * locked function buttons, and shows the error text.
	 */
	private boolean startMeasurement() {
		
		freeze_value = false;
		updateFreezeButtonText();
		button_bluetooth.setEnabled(false);
		button_usb.setEnabled(false);
		try {
			// A fresh hardware object is created on every start; stopMeasurement sets the field
			// back to null.
			wga3 = new Wga3Hardware(null, null);
			switch(com_type) {
			case USB:
				wga3.openWga3_USB();
				break;
			case Bluetooth:
				// The Bluetooth serial connection string is built from the stored box code, so an
				// incorrect code shows up only as a failure to open here.
				String[] params = { "btspp://" + mac_adr + ":1;authenticate=false;master=false;encrypt=false" };
				SerialPortInfo spi = new SerialPortInfo(8, mac_adr, params, BluetoothCommunicationDriver.class);
				wga3.openWga3_Serial(spi);
				break;
			default:
				// With None the exception leads to the same reset path as a failed connection.
				throw new Exception("Property com_type is not set!");
			}
			wga3.bStartStop(true);
			button_start_stop.setText(str_stop[language_id]);
			enableFunctionButtons();
			edit_status.setText(msg_starting_measurement_success[language_id]);
			start_value = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from closing is swallowed, including the one raised when no handle
			// exists, so the rest of the reset always runs.
			try {
				wga3.closeWga3();
			} catch (Exception e1) {
			}
			wga3 = null;
			button_start_stop.setText(str_start[language_id]);
			button_bluetooth.setEnabled(true);
			button_usb.setEnabled(true);
			disableFunctionButtons();
			edit_status.setText(msg_starting_measurement_error[language_id]);
			start_value = false;
			return false;
		}
	}
	
	
	/**
	 * Starts the polling thread. Each pass reads one set of values unless invalidate is set,
	 * queues a screen update on the event thread, and sleeps 500 ms. It ends when stopMeasurement
	 * sets the stopped flag.
	 */
	private void startContinuousMeasurement() {
		
		Thread t = new Thread() {
			public void run() {
				// Formats with fixed decimals. For example, O2 20.9 shows as "20.90", lambda
				// 1.0234 shows as "1.023", and temperature 84.6 shows as "85".
				final NumberFormat format_x_xx = new DecimalFormat("0.00");
				final NumberFormat format_x_x = new DecimalFormat("0.0");
				final NumberFormat format_x = new DecimalFormat("0");
				final NumberFormat format_x_xxx = new DecimalFormat("0.000");
				// Flags are reset before the loop, and running stays true until the loop exits,
				// which is what stopMeasurement waits on.
				continiousMeassurment_invalidate = false;
				continiousMeassurment_running = true;
				continiousMeassurment_stopped = false;
				while (!continiousMeassurment_stopped) {
					try {
						// While a test holds invalidate, no read is made and no update is queued,
						// but the 500 ms sleep still runs.
						if (!continiousMeassurment_invalidate) {
							final BMesswerte messwerte = wga3.getBMesswerte();
							wga3.err.updateStatus(messwerte.meldFehlZ,messwerte.status,messwerte.bStatus);
							// Values are read on this worker thread, and the fields are filled on
							// the event thread through invokeLater. messwerte is final so the
							// Runnable holds this cycle's values. An update still queued when
							// stopMeasurement has run does nothing.
							final Runnable r = new Runnable() {
								public void run() {
									if (continiousMeassurment_stopped) return;
									final DetailsBStatus bs = new DetailsBStatus(messwerte.bStatus);
									if (bs.messwerteVorhanden) {
										edit_o2.setText(format_x_xx.format(messwerte.getO2()) + "   ");
										edit_co2.setText(format_x_xx.format(messwerte.getCo2()) + "   ");
										edit_co.setText( format_x_xxx.format(messwerte.getCo()) + "   ");
									    edit_co_corr2.setText(format_x_xxx.format(messwerte.getCo_Corr2()) + "   ");
									    edit_co_corr4.setText(format_x_xxx.format(messwerte.getCo_Corr4()) + "   ");
									    edit_hc.setText(format_x_x.format(messwerte.getHc()) + "   ");
									    edit_lambda.setText( format_x_xxx.format(messwerte.getLambda()) + "   ");
									    edit_temp.setText(format_x.format(messwerte.getMotTemp()) + "   ");
									    edit_pef.setText(format_x_xxx.format(messwerte.getPEF()) + "   ");
									} else {
										clearAllValues();
									}
									// Each item adds a leading ", " and substring(1) drops only
									// the first comma, leaving a leading space. For example, pump
									// on plus measurement gives ", Pump On, Measurement" and the
									// field shows " Pump On, Measurement". The tooltip gets the
									// string as built.
									String status = "";
									if (bs.geraetSpuelt) status += ", " + str_pumpon[language_id];
									if (bs.hcLimitReached) status += ", " + str_hctest[language_id] + " " + str_required[language_id];
									if (bs.hcRueckstandLaeuft) status += ", " + str_hctest[language_id] + " " + str_running[language_id];
									if (bs.hcRueckstandNichtOk) status += ", " + str_hctest[language_id] + " " + str_notok[language_id];
									if (bs.lecktestErforderlich) status += ", " + str_leaktest[language_id] + " " + str_required[language_id];
									if (bs.lecktestLaeuft) status += ", " + str_leaktest[language_id] + " " + str_running[language_id];
									if (bs.lecktestNichtOk) status += ", " + str_leaktest[language_id] + " " + str_notok[language_id];
									if (bs.messbankwartungBaldErforderlich) status += ", " + str_bench[language_id] + " " + str_service[language_id] + " " + str_requiredsoon[language_id];
									if (bs.messbankwartungErforderlich) status += ", " + str_bench[language_id] + " " + str_service[language_id] + " " + str_required[language_id];
									if (bs.messbankWirdVorbereitet) status += ", " + str_bench[language_id] + " " + str_starting[language_id];
									if (bs.messbetriebGestartet) status += ", " + str_measurment[language_id];
									if (bs.nullgasJustierungErforderlich) status += ", " + str_nullcal[language_id] + " " + str_required[language_id];
									if (bs.nullgasJustierungLaeuft) status += ", " + str_nullcal[language_id] + " " + str_running[language_id];
									if (bs.nullgasJustierungNichtOk) status += ", " + str_nullcal[language_id] + " " + str_notok[language_id];
									if (bs.o2SensorWechselErforderlich) status += ", " + str_o2sensor[language_id] + " " + str_exchange[language_id] + " " + str_required[language_id];
									if (bs.pruefgasJustierungBaldErforderlich) status += ", " + str_gascal[language_id] + " " + str_requiredsoon[language_id];
									if (bs.pruefgasJustierungErforderlich) status += ", " + str_gascal[language_id] + " " + str_required[language_id];
									if (bs.pumpeSteht) status += ", " + str_pumpoff[language_id];
									if (freeze_value) status += ", " + str_valuesfrozen[language_id];
									// The list is replaced on every update, so once polling runs,
									// the list from au.fakeerrors is overwritten by the device's
									// codes.
									messages = getMessageCodes();
									if (messages.size() > 0) {
										button_messages.setEnabled(true);
									} else {
										button_messages.setEnabled(false);
									}
									// With no status flags set, the status line is emptied.
									edit_status.setText(status.length() > 0 ? status.substring(1) : status);
									edit_status.setToolTipText(status);
								}
							};
							SwingUtilities.invokeLater(r);
						}
						// A fixed 500 ms pause follows every pass, so the display refreshes at
						// most twice a second plus the read time.
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed poll clears the shown values, and the loop polls again after
						// the same pause.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (!continiousMeassurment_stopped) clearAllValues();
							}
						});
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
					}
				}
				continiousMeassurment_running = false;
			}
		};
		t.start();
	}
	
	
	/**
	 * Returns a fixed list of error and warning codes in the order written. It is used only when
	 * au.fakeerrors is set, to fill the message list before any device is connected.
	 */
	private Vector<Integer> getAllMessages() {
		Vector<Integer> result = new Vector<Integer>();
		int[] all_errors_and_warnings = {
				0, 541, 540, 530, 542, 522, 543, 1, 2, 45, 46, 100, 110, 146, 149,
				150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162,
				164, 166, 167, 172, 173, 195, 600, 168, 35, 601, 602
		};
		for (int err:all_errors_and_warnings) {
			result.add(err);
		}
		return result;
	}

	
	/**
	 * Errors come first and warnings after. Every error code is added except 520, 521 and 524,
	 * since the default case also adds; only warnings 35, 601 and 602 are added. For example,
	 * errors {1, 520, 999} and warnings {35, 40} give [1, 999, 35].
	 */
	private Vector<Integer> getMessageCodes() {
		Vector<Integer> result = new Vector<Integer>();
		for (int err_code:wga3.err.getErrors()) {
			switch (err_code) {
			case 1:
			case 2:
			case 45:
			case 46:
			case 100:
			case 110:
			case 146:
			case 149:
			case 150:
			case 151:
			case 152:
			case 153:
			case 154:
			case 155:
			case 156:
			case 157:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
			case 164:
			case 166:
			case 167:
			case 168:
			case 172:
			case 173:
			case 195:
			case 600:
				result.add(err_code);
				break;
			// These three codes are left out of the list.
			case 520:
			case 521:
			case 524:
				// not shown to the user
				break;
			case 522:
			case 530:
			case 540:
			case 541:
			case 542:
			case 543:
				result.add(err_code);
				break;
			// Error codes not named above are still added.
			default:
				result.add(err_code);
				break;
			}
		}
		// Unlike errors, warnings not named here are dropped.
		for (int warn_code:wga3.err.getWarnings()) {
			switch (warn_code) {
			case 35:
			case 601:
			case 602:
				result.add(warn_code);
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Runs on the event thread or on a test thread. The order matters: the UI is reset, the device
	 * is unfrozen, the polling loop is told to stop and waited for, and only then is the
	 * measurement stopped and the handle closed. This way the polling thread never uses wga3 after
	 * it becomes null. Any exception is printed and skips the steps after it.
	 */
	private void stopMeasurement() {
		try {
			button_start_stop.setText(str_start[language_id]);
			button_start_stop.setEnabled(startConfigIsValid());
			button_bluetooth.setEnabled(true);
			button_usb.setEnabled(true);
			disableFunctionButtons();
			edit_status.setText(msg_stopping_measurement[language_id]);
			// The unfreeze command is sent only while frozen, and only if a handle is present.
			if (freeze_value) {
				if (wga3 != null) wga3.bMesswerteEinfrieren(Wga3Hardware.EINFRIEREN_Ende);
				freeze_value = false;
			}
			// Queued updates also check this flag, so updates already waiting on the event thread
			// do nothing once it is set.
			continiousMeassurment_stopped = true;
			// Blocks the caller in 250 ms steps until the polling loop ends, normally within one
			// 500 ms pass. If polling never started, running is false and there is no wait.
			while (continiousMeassurment_running) {
				Thread.sleep(250);
			}
			// Skipped when no device is open, as after a failed start.
			if (wga3 != null) {
				wga3.bStartStop(false);
			    wga3.closeWga3();
			    wga3 = null;
			}
			start_value = false;
			clearAllValues();
			edit_status.setText(msg_stopping_measurement_success[language_id]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * stopMeasurement closes the device before the JVM exits.
	 */
	private void shutdown() {
		stopMeasurement();
		System.exit(0);
	}
	
	/**
	 * Blocks the calling thread until Next is pressed. It must be called off the event thread,
	 * because the Next press that ends the wait is delivered on the event thread. The listener is
	 * added per call and removed afterwards, so presses outside a wait do nothing.
	 */
	private void waitForUserConfirmation() {
		MouseListener l = new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				userConfirmation = true;
			}
		};
		userConfirmation = false;
		button_next.addMouseListener(l);
		button_next.setVisible(true);
		// The flag is checked every 500 ms, so the caller resumes up to half a second after the
		// press.
		while (!userConfirmation) {
			try {
				Thread.sleep(500);
			} catch (Exception e1) {
			}
		}
		// Hiding the button and removing the listener keeps listeners from piling up across
		// repeated waits.
		button_next.setVisible(false);
		button_next.removeMouseListener(l);
	}

}
