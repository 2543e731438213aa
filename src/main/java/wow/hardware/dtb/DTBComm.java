/*
 * Drives a board on a serial port through a framed byte protocol. comms_send_command builds each
 * request as STX, channel, a 16-bit length, the command, data and a one-byte sum. check_comms,
 * running on a background thread, assembles replies byte by byte, checks the sum and passes a copy
 * to the ResponseHandler registered under the reply's channel and function byte. Most request
 * methods register a handler, send, then sleep in 10 ms steps until the handler sets a volatile
 * flag or the time limit passes. openCommunication must come first: it opens and synchronises the
 * port, starts the receive thread, may flash and verify a firmware image, sends GOTO_APPLICATION
 * and starts a once-a-second alive poll, while closeCommunication stops both threads before
 * closing the port.
 */
package wow.hardware.dtb;

import java.util.Hashtable;

import javax.swing.JOptionPane;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

public class DTBComm {

	/**
	 * Static, so it is shared by every instance: once any openCommunication gets past the update
	 * check, later openings in the same JVM skip both the flash check and the flashing.
	 */
	private static boolean updateDone = false;

	/**
	 * Path of the Intel hex file; null or empty makes getFlashUpdate return null, so no update is
	 * offered.
	 */
	private String updateFile = null;

	/**
	 * When true, sent and received frames are dumped as hex to standard output.
	 */
	private boolean debug = false;

	/**
	 * Stop request and done flag for the receive thread. The done flag starts true, so
	 * closeCommunication does not wait when no thread was ever started.
	 */
	private volatile boolean terminateThread;
	private volatile boolean threadTerminated = true;
	/**
	 * Same pair for the alive-poll thread that runs getAlive.
	 */
	private volatile boolean terminateGetAlive;
	private volatile boolean getAliveTerminated = true;
	/**
	 * Milliseconds. Each wait loop adds 10 per sleep and throws once the sum exceeds 2200, i.e.
	 * after 221 sleeps, somewhat over 2.2 s in real time.
	 */
	private int TIME_OUT_COMMUNICATION_LOST = 2200;

	/**
	 * When true, comms_send_buffer hands frames to dztEmu instead of the driver, and comms_receive
	 * reads from emuReply.
	 */
	private boolean emu = false;

	/**
	 * The emulator is created on the first enable; turning emulation off keeps the existing
	 * instance.
	 */
	public void setEmu(boolean emu){
		this.emu = emu;
		if (emu && dztEmu == null) dztEmu = new DTBEmulator();
	}

	/**
	 * STX is a byte value, while LEN_HIGH, LEN_LOW and DATA_START are indexes into a frame: bytes
	 * 2 and 3 hold the length and the counted payload starts at 4.
	 */
	public static final byte STX        = 0x02;
	/**
	 * Not final; it is only used to seed the initial emuReply.
	 */
	public static byte CHA        = 0x0a;
	public static final byte LEN_HIGH   = 0x02;
	public static final byte LEN_LOW    = 0x03;
	public static final byte DATA_START = 0x04;

	/**
	 * Channel 0. Channel-level calls such as setValues, startInterval and getImage reject it.
	 */
	public static final byte MAINBOARD  = 0x00;

	/**
	 * Command codes. A request carries the code at index 4, while a reply carries its status at
	 * index 4 and the code at index 5, which is the pair check_comms uses to find a handler.
	 */
	public static final byte GET_SYSTEM_INFO        = 0x1d;
	public static final byte GET_VERSION            = 0x1e;
	public static final byte GET_STATUS             = 0x1f;
	public static final byte GET_CHANNELS           = 0x28;
	public static final byte GET_CHANNEL_CONFIG     = 0x29;

	public static final byte SET_ADC_OFFSET         = 0x20;
	public static final byte SET_ADC_GAIN           = 0x21;
	public static final byte SET_ADC_GND            = 0x22;
	public static final byte SET_ADC_DC             = 0x23;
	public static final byte SET_ADC_FILTER         = 0x24;
	public static final byte GET_IMAGE              = 0x25;
	public static final byte SET_TIME_BASE          = 0x26;
	public static final byte SET_TRIGGER            = 0x27;

	public static final byte SET_TRG_GAIN           = 0x2a;
	public static final byte SET_TRG_LEVEL          = 0x2b;
	public static final byte SET_TRG_HOLD           = 0x2c;

	public static final byte SET_CAP_CYL            = 0x2d;

	public static final byte SET_TEMP1_NTC          = 0x2e;

	public static final byte START_INTERVAL_TIMETICKS = 0x2f;
	public static final byte STOP_INTERVAL_TIMETICKS  = 0x30;

	public static final byte START_INTERVAL_ADC   = 0x31;
	public static final byte STOP_INTERVAL_ADC    = 0x32;

	public static final byte START_INTERVAL_ADCN  = 0x33;
	public static final byte STOP_INTERVAL_ADCN   = 0x34;

	public static final byte START_INTERVAL_TEMPERATURE  = 0x35;
	public static final byte STOP_INTERVAL_TEMPERATURE   = 0x36;

	public static final byte START_INTERVAL_CAP  = 0x37;
	public static final byte STOP_INTERVAL_CAP   = 0x38;

	public static final byte GET_ALIVE   = 0x39;

	public static final byte FLASH_PAGE   = 0x46;
	public static final byte READ_PAGE   = 0x47;
	public static final byte GOTO_APPLICATION  = 0x48;
	public static final byte GOTO_BOOTLOADER  = 0x49;

	public static final byte UNKNOWN_FUNCTION = 0x7e;
	/**
	 * Reply status for a failure; getError then reads the error code at 6, a text length at 7 and
	 * text from 8.
	 */
	public static final byte ERROR = 0x7f;

	/**
	 * Cast because both exceed 127; the values are -128 and -127, and compare correctly against
	 * the signed answer[4]. INTERVAL marks periodic data delivered to a startInterval handler.
	 */
	public static final byte OK       = (byte)0x80;
	public static final byte INTERVAL = (byte)0x81;



	/**
	 * Request codes from GET_VERSION through STOP_INTERVAL_CAP; it does not include
	 * GET_SYSTEM_INFO, GET_ALIVE or the flash commands.
	 */
	public static final byte[] cmds = {GET_VERSION, GET_STATUS, GET_CHANNELS, GET_CHANNEL_CONFIG, SET_ADC_OFFSET, SET_ADC_GAIN, SET_ADC_GND, SET_ADC_DC, SET_ADC_FILTER, GET_IMAGE, SET_TIME_BASE, SET_TRIGGER, SET_TRG_GAIN, SET_TRG_LEVEL, SET_TRG_HOLD, SET_CAP_CYL, SET_TEMP1_NTC, START_INTERVAL_TIMETICKS, STOP_INTERVAL_TIMETICKS, START_INTERVAL_ADC, STOP_INTERVAL_ADC, START_INTERVAL_ADCN, STOP_INTERVAL_ADCN, START_INTERVAL_TEMPERATURE, STOP_INTERVAL_TEMPERATURE, START_INTERVAL_CAP, STOP_INTERVAL_CAP};


	/**
	 * Receive buffer size. A whole frame is recordLength + MIN_PACKET_SIZE + 1 bytes (header,
	 * counted payload, sum), and longer frames are dropped.
	 */
	private static final int MAX_BUFFERSIZE 		=   2048;
	private static final int MIN_PACKET_SIZE 		=	 4;


	/**
	 * Set by openCommunication and set back to null by closeCommunication.
	 */
	private SerialCommunicationDriver 	driver;
	/**
	 * Milliseconds passed to the driver's write, available and read calls.
	 */
	private final int				TIME_OUT = 200;

	/**
	 * Rebuilt for each request under the object's monitor.
	 */
	private byte[]					comms_trx_buffer;
	private DTBEmulator dztEmu;
	/**
	 * Shared index: the sync loop in openCommunication counts matched bytes in it, check_comms
	 * resets it, and comms_receive walks emuReply with it in emulation.
	 */
	private int count = 0;
	/**
	 * Reply bytes of the last emulator call, replaced on every emulated send.
	 */
	static byte[] emuReply = new byte[]{0x02,CHA,0,0,0,0};

	/**
	 * One frame in progress: the raw bytes and how many are filled.
	 */
	class ReceivePacket
	{
		byte[] 	        buffer 	= new byte[MAX_BUFFERSIZE];
		int		count;

	}

	class TrxBuffer
	{
		public int counter;
		public int headptr;
		public byte[] buffer = new byte[MAX_BUFFERSIZE];
	}

	/**
	 * Declared length of the frame that check_comms is currently parsing. lrc_check reads this
	 * field, so it must run on the same frame right after the length is parsed.
	 */
	private int recordLength;
	// patch written to address 0 of the update image
	private static final byte[] JUMP_BOOTLOADER = new byte[]{0x00,(byte)0x94, 0x04};

	/**
	 * Only stores the hex path; no port is touched until openCommunication.
	 */
	public DTBComm(String pathToHexFile)
	{
		if(emu){
			dztEmu = new DTBEmulator();
			JOptionPane.showMessageDialog(null, "Achtung Emulationsmodus aktiv (emu = true). Für Echtbetrieb mit setEmu(false) abschalten.");
		}
		this.updateFile = pathToHexFile;
	}

	/**
	 * Loads the hex file, overwrites address 0 with JUMP_BOOTLOADER and returns the image. Any
	 * exception is printed and turned into null, so a caller cannot tell a missing path from an
	 * unreadable file.
	 */
	public Pic24ProgramMemory getFlashUpdate()
	{
		if ((updateFile == null) || (updateFile.length() == 0)) {
			return null;
		}
		try {
			Pic24ProgramMemory update = new Pic24ProgramMemory(50);
			update.readIntelHexFile(updateFile);
			update.addPatch(0x000, JUMP_BOOTLOADER);
			return update;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}



	/**
	 * Pages without data are skipped. Otherwise the page is written, read back and compared, and a
	 * mismatch throws ERR_STATUS_ERROR. The page number is cast to byte for the wire.
	 */
	public void flashPageUpdate(Pic24ProgramMemory flashData, int pageNo)
			throws DTBException
	{
		if(flashData.getPageContainsData(pageNo))
		{
			byte[] bytesToFlash = flashData.getFlashDataForPage(pageNo);
			sendFlashPage((byte)pageNo, bytesToFlash);

			byte[] data = readFlashPage((byte)pageNo);
			boolean compareOk = flashData.compareFlashDataForPage(pageNo, data);

			if(!compareOk)
				throw new DTBException("Verify Flash failed",0,DTBException.ERR_STATUS_ERROR);
		}
	}


	/**
	 * Order of writes: page 1 is first erased to 0xFF, then pages 2 to 36 (35 pages) are written,
	 * then page 0, and page 1 last. If a step throws part way through, page 1 stays erased.
	 */
	public void flashUpdate(Pic24ProgramMemory update)
			throws DTBException
	{
		System.out.println("Log.....DTBComm.flashUpdate Page 1 Löschen");
		clearFlashPage((byte)1);

		System.out.println("Log.....DTBComm.flashUpdate Flashen von Page 2 .. Ende");
		for(int i=2;i<37;i++){
			flashPageUpdate(update, i);
		}

		System.out.println("Log.....DTBComm.flashUpdate Flashen von Page 0");
		flashPageUpdate(update, 0);
		System.out.println("Log.....DTBComm.flashUpdate Flashen von Page 1");
		flashPageUpdate(update, 1);


	}


	/**
	 * Throws if the sync echo does not arrive within 10 s, if flashing is needed but no image
	 * loads, or if any request fails. The receive thread is started before the update check
	 * because every request depends on it for replies.
	 */
	public void openCommunication(SerialPortInfo portInfo, final LostCommunicationCallbackAdapter lostCb)
			throws SerialCommunicationException, DTBException 
	{
		driver = portInfo.getDriver();
		driver.openComPort(portInfo, 1, 8, 1, 0, 1000);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		// The monitor is held so no other request can write to the port while the sync sequence is
		// being matched.
		synchronized(this) 
		{
			// the device echoes this sequence; wait until it has been received completely
			byte[] init_data = new byte[]{(byte)0x7f, 0x01, (byte)0x7d, 0x03, (byte)0x7b, 0x05, (byte)0x79, 0x07, (byte)0x77, 0x09, (byte)0x75, 0x0b, (byte)0x73, 0x0d, (byte)0x71, 0x0f, (byte)0x6f, 0x11, (byte)0x6d, 0x13};
			comms_send_buffer(init_data);

			// Matches incoming bytes against init_data at position count. A match advances count.
			// A mismatch that equals the first byte restarts at 1, and any other mismatch restarts
			// at 0. For example, receiving 7f 01 7f 01 7d gives counts 1, 2, 1, 2, 3. A -1 for no
			// byte also restarts at 0, because no init byte equals (byte)-1.
			int[] data = new int[20];
			count = 0;
			long time = System.currentTimeMillis();
			do
			{
				if (time + 10000 < System.currentTimeMillis()) {
					throw new DTBException("unable to syncronize",0,4);
				}
				data[count] = comms_receive();
				if ((byte) data[count] != init_data[count]) {
					if ((byte) data[count] == init_data[0]) {
						data[0] = init_data[0];
						count = 1;
					} else {
						count = 0;
					}

				} else {
					count++;
				}
			} while(count != 20);
		}


		// Receive loop: calls check_comms every 10 ms until terminateThread is set. A DTBException
		// is passed to lostCb and ends the loop. threadTerminated is set on either exit.
		Thread t = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				while(!terminateThread) {
					try {
						check_comms();
					} catch (DTBException e1) {
						lostCb.setError(e1);
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				threadTerminated = true;
				return;
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		// Both flags are set before start, so a closeCommunication issued right after sees a
		// running thread and waits for it.
		terminateThread = false;
		threadTerminated = false;
		t.start();

		// Flashing happens when the board reports statusFlash 1, which throws if no image loaded,
		// or when the image is newer than the board's application version. With statusFlash not 1
		// and no image, nothing is flashed.
		if(!updateDone){
			Pic24ProgramMemory update = getFlashUpdate();
			SystemInfo info = getSystemInfo();

			boolean doFlash = false;
			if (info.statusFlash == 1) {
				if (update == null) {
					throw new DTBException("Hardware needs flash but update not found", 0, DTBException.ERR_STATUS_ERROR);
				} else {

					doFlash = true;
				}
			} else {
				if (update != null) {
					if (update.versionIsNewerAs(info.applicationVersionMajor,
							info.applicationVersionMinor)) {
						doFlash = true;
					}
				}
			}
			if (doFlash) {
				System.out.println("Log.....DTBComm.openCommunication flashUpdate");
				flashUpdate(update);
			}
		}
		// Set whether or not flashing took place.
		updateDone = true;
		// Sent on every open, flashed or not.
		gotoApplication();

		// Alive thread: runs getAlive until it returns or throws. A DTBException marks the thread
		// done and is reported through lostCb, while any other exception is only printed.
		Thread t2 = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					getAlive();
				} catch (DTBException e) {
					getAliveTerminated = true;
					lostCb.setError(e);
				} catch (Exception e){
					e.printStackTrace();
				}
				return;
			}
		});
		// Set before start so closeCommunication will wait for this thread.
		getAliveTerminated = false;
		terminateGetAlive = false;
		t2.start();
	}


	public void closeCommunication()
			throws SerialCommunicationException
	{
		// Without an open port there is nothing to close. A port whose synchronisation failed, or
		// whose receive thread has ended, is still closed below.
		if (driver == null) 
			return;
		// The alive loop is stopped first because it needs the receive thread to get its replies.
		// The alive loop checks its flag only after its one-second sleep, so closing can take
		// about a second. An interrupt during these waits is printed and the wait goes on.
		if(!getAliveTerminated)
		{
			terminateGetAlive = true;
			while (!getAliveTerminated) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (!threadTerminated) 
		{
			terminateThread = true;
			while (!threadTerminated) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The port is closed only after both threads are gone, so no thread reads a closed driver.
		// Clearing driver makes a second call return at once.
		driver.closeComPort();
		driver = null;
	}

	// packet layout: STX, channel, length high, length low, data..., lrc; handlers are keyed by channel and function byte
	public void check_comms() throws DTBException 
	{
		// A fresh packet on each call. Once a frame has started, this call keeps reading until the
		// frame completes or is dropped, so the receive thread stays inside it meanwhile.
		ReceivePacket packet = new ReceivePacket();
		// Resets the shared index, so in emulation each call reads emuReply from its first byte.
		count = 0; 
		do 
		{ 
			int data = comms_receive();
			// Nothing started and nothing available: return so the thread loop can sleep.
			if ((packet.count == 0) && (data == -1)) {
				return;
			}
			// A -1 in the middle of a frame is skipped and reading continues.
			if (data != -1) {
				packet.buffer[packet.count] = (byte) data;
				if (packet.count < MAX_BUFFERSIZE) {
					packet.count++;
				}
				// The first byte must be STX, otherwise it is dropped. Frames resynchronise one
				// byte per call.
				if( (packet.count == 1) && (packet.buffer[0] != STX) ) {
					packet.count = 0;
					return;
				}
				// The length is recomputed on each byte once the four header bytes are present.
				if( packet.count >= MIN_PACKET_SIZE) {
					recordLength = ((unsignedByte(packet.buffer[LEN_HIGH]))*256) + unsignedByte(packet.buffer[LEN_LOW]);
					// Too long for the buffer: dropped. Declared length 2043 gives 2048 and is
					// kept, while 2044 gives 2049 and is dropped.
					if (recordLength + MIN_PACKET_SIZE + 1 > MAX_BUFFERSIZE) {
						packet.count = 0;
						return;
					}
					// Complete frame. A declared length of 3 means 8 bytes: STX, channel, 00, 03,
					// status, function, one data byte, sum.
					if( packet.count ==  (recordLength + MIN_PACKET_SIZE + 1)){
						if(debug){
							System.out.print("Log.....DTBComm.  received: ");
							for(int i=0;i<packet.count;i++){
								System.out.print(logByte(packet.buffer[i])+"-");
							}
							System.out.println();
						}

						// Frames that fail the sum check are dropped without notice.
						if( comms_process_packet(packet) ) {

							// Copied to an array of the exact frame length, because handlers bound
							// their reads by answer.length.
							byte[] temp = new byte[packet.count];
							for(int i=0;i<packet.count;i++){
								temp[i] = packet.buffer[i];
							}
							// Keys are the signed bytes written in decimal, so channel 0 with
							// function 0x28 is "0-40". registerResponseHandler builds keys the
							// same way, so bytes of 0x80 and above become negative numbers on both
							// sides. Frames with no handler are discarded.
							if(handlers.containsKey(packet.buffer[1]+"-"+packet.buffer[5])){
								handlers.get(packet.buffer[1]+"-"+packet.buffer[5]).processResponse(temp);
							}
						}
						return;
					}
				}
			}

		} while(true);
	}
	/**
	 * Returns true only when the sum check passes. The debug dump here uses Integer.toHexString
	 * directly, so negative bytes print as eight hex digits rather than two.
	 */
	public boolean comms_process_packet(ReceivePacket packet) {
		if(!lrc_check(packet.buffer)) return false;
		if(debug){
			System.out.print("Log.....DTBComm.  received: ");
			for(int i=0;i<packet.count;i++){
				System.out.print(Integer.toHexString(packet.buffer[i])+"-");
			}
			System.out.println();}

		return true;
	}

	/**
	 * The length field counts the command plus the data (1 + data.length), and the buffer holds
	 * data.length + 6 bytes. The sum is the command plus the data bytes, keeping only the low
	 * byte. For example, cmd 0x29 with data {03} gives 02 cha 00 02 29 03 2c. Adding signed bytes
	 * gives the same low byte as the unsigned sum that lrc_check computes on receive.
	 */
	public synchronized void comms_send_command(byte cha, byte cmd, byte[] data) throws DTBException
	{
		int lrc = cmd;
		int k = 0;
		int rl = ((data != null) ? data.length : 0) + (MIN_PACKET_SIZE + 2);

		comms_trx_buffer = new byte[rl];
		comms_trx_buffer[k++] = STX;
		comms_trx_buffer[k++] = cha;
		comms_trx_buffer[k++] = high((data == null) ? 1 : (1 + data.length));
		comms_trx_buffer[k++] = low((data == null) ? 1 : (1 + data.length));
		comms_trx_buffer[k++] = cmd;

		if( data != null) {
			for(int i = 0; i < data.length; i++) {
				lrc += data[i];
				comms_trx_buffer[k++] = data[i];
			}
		}
		comms_trx_buffer[k] = (low(lrc));		
		try 
		{
			comms_send_buffer(comms_trx_buffer);

		} catch (DTBException e) {
			// Any send failure is rethrown as ERR_COMMUNICATION with a fixed message.
			throw new DTBException("comms_send_buffer", 0, DTBException.ERR_COMMUNICATION);
		}
	}

	/**
	 * In emulation nothing is written; the emulator's reply replaces emuReply for comms_receive to
	 * read.
	 */
	private void comms_send_buffer(byte[] buff) throws DTBException {
		if(!emu){
			if(debug){System.out.print("Log.....DTBComm.  send:     ");}
			comms_transmit(buff);
			for(int i=0;i<buff.length;i++){
				if(debug){System.out.print(logByte(buff[i])+"-");}
			}
			if(debug){System.out.println();}
		} else
		{
			emuReply = dztEmu.send(buff); 
		}
	}


	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean comms_transmit(byte[] data) throws DTBException
	{
		try {
			driver.write(data, TIME_OUT);
			return true;
		} catch (SerialCommunicationException e) {
			e.printStackTrace();
			throw new DTBException("Write error", 0, DTBException.ERR_COMMUNICATION);
		}
	}

	/**
	 * Returns 0..255, or -1 when nothing is available. In emulation, bytes come from the last
	 * emulator reply in emuReply, indexed by the shared count.
	 */
	private int comms_receive() throws DTBException {
		// At the end of emuReply the index wraps to 0 and -1 is returned. Otherwise the next byte
		// is returned masked to 0..255.
		if(emu){
			if(count >= emuReply.length)
			{
				count = 0;
				return -1;
			} else
			{
				return 0xff & emuReply[count++];
			}
		} else
		{
			try {
				if (driver.available(TIME_OUT)) 
				{
					return driver.read(TIME_OUT);
				} else 
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return -1;
				}
			} catch (SerialCommunicationException e) {
				throw new DTBException("Read error "+e.getID(), 0, DTBException.ERR_COMMUNICATION);
			}	
		}
	}


	/**
	 * Sums recordLength unsigned bytes from DATA_START and compares the low byte with the byte
	 * that follows them. A mismatch is rejected only when recordLength is at most 1000; longer
	 * frames pass regardless.
	 */
	private boolean lrc_check(byte[] buffer) 
	{
		int lrc = 0;
		for (int i = 0; i < recordLength; i++) 
		{
			lrc += unsignedByte(buffer[i + DATA_START]);
		}
		if ((low(lrc) != buffer[recordLength + DATA_START]) && (recordLength <= 1000)) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Bits 8 to 15. A 1539-byte length, for example, gives 0x06 here and 0x03 from low.
	 */
	private byte high(int i) 
	{
		return (byte) ((i >> 8) & 0xff);
	}
	private byte low(int i)
	{
		return (byte) (i & 0xff);
	}
	
	/**
	 * Maps a signed byte to 0..255, e.g. -1 to 255.
	 */
	private int unsignedByte(byte b){
		return 0xff & b;
	}

	/**
	 * Returns null without contacting the device; getHauptVersion and getVersionText likewise
	 * return 0 and null.
	 */
	public byte[] getVersionStatus(){
		byte[] versionStatus = null;
		return versionStatus;
	}

	public byte getHauptVersion(){
		byte hauptVersion = 0;
		return hauptVersion;
	}
	public String getVersionText(){
		return null;
	}

	/**
	 * startInterval returns true or throws, so this and the other start wrappers never return
	 * false.
	 */
	public boolean startIntervalTimeticks(byte channel, short interval, DTBIntervalCallback cb) throws DTBException{
		if(startInterval(START_INTERVAL_TIMETICKS, channel, interval, new byte[0], cb)){
			return true;
		} else {
			return false;
		}	
	}

	public boolean startIntervalAdc(byte channel, short interval, DTBIntervalCallback cb) throws DTBException{
		if(startInterval(START_INTERVAL_ADC, channel, interval, new byte[0], cb)){
			return true;
		} else {
			return false;
		}	
	}

	public boolean startIntervalAdcN(byte channel, short interval, short anzahlDatenbytes, DTBIntervalCallback cb) throws DTBException{
		// The value count travels as two bytes after the interval: interval high, interval low,
		// count high, count low.
		if(startInterval(START_INTERVAL_ADCN, channel, interval, new byte[]{high(anzahlDatenbytes), low(anzahlDatenbytes)}, cb)){
			return true;
		} else {
			return false;
		}
	}

	public boolean startIntervalTemperature(byte channel, short interval, byte sonde, DTBIntervalCallback cb) throws DTBException{
		if(startInterval(START_INTERVAL_TEMPERATURE, channel, interval, new byte[]{sonde}, cb)){
			return true;
		} else {
			return false;
		}	
	}

	public boolean startIntervalCap(byte channel, short interval, byte cylinder, DTBIntervalCallback cb) throws DTBException{
		// Only cylinders 1 to 12 are sent. Anything else throws ERR_PARAMETER before any traffic,
		// with the channel appended to the message.
		if((cylinder < 1) || (cylinder > 12)) throw new DTBException("cap interval cylinder value out of range"+channel,START_INTERVAL_CAP,DTBException.ERR_PARAMETER);	
		if(startInterval(START_INTERVAL_CAP, channel, interval, new byte[]{cylinder}, cb)){
			return true;
		} else {
			return false;
		}	
	}

	/**
	 * Builds "text(errorcode:c, function:f)" from an error frame. A negative length byte gives
	 * empty text. Any exception, such as reading past the end or null data, is returned as a
	 * message instead of being thrown.
	 */
	private String getError(byte[] data) {
		try 
		{
		String errorText = "";
		for(int i=0;i<data[7];i++){
			errorText += (char)data[8+i];
		}
		return errorText + "(errorcode:"+data[6]+", function:"+data[5]+")"; 
		} catch(Exception e)
		{
			return "Error in getError:"+e.getMessage();
		}
	}

	
	/**
	 * 0 while waiting, 1 for OK, -1 for ERROR. The handler stays registered after the call
	 * returns, so later INTERVAL frames for this channel and operation keep reaching cb.
	 */
	private volatile byte startInterval_responseReceived = 0;
	private byte[] startInterval_answer;
	private synchronized boolean startInterval(byte operation, byte cha, short interval, 
			byte[] daten, DTBIntervalCallback cb) throws DTBException
	{
		if(cha == DTBComm.MAINBOARD) {
			throw new DTBException("channel number not allowed", operation, DTBException.ERR_PARAMETER);
		}  else {

			// Payload is the interval as two big-endian bytes followed by the extra bytes; an
			// interval of 500 is sent as 01 f4.
			byte[] data = new byte[2+daten.length];
			data[0] = high(interval);
			data[1] = low(interval);
			for(int i=0;i<daten.length;i++){
				data[2+i] = daten[i];
			}
			
			startInterval_responseReceived = 0;
			registerResponseHandler(cha, operation, new ResponseHandler() {
				public void processResponse(byte[] data) {
					startInterval_answer  = data;
					switch (startInterval_answer[4]) {
										
					case DTBComm.OK:
						startInterval_responseReceived = 1;
						break;
					case DTBComm.INTERVAL:
						switch (startInterval_answer[5]) {
						case DTBComm.START_INTERVAL_ADC:
							// Two 16-bit big-endian values from bytes 6-7 and 8-9.
							cb.setAdcValues(cha,
									unsignedByte(startInterval_answer[6])*256 + unsignedByte(startInterval_answer[7]),
									unsignedByte(startInterval_answer[8])*256 + unsignedByte(startInterval_answer[9]));
							break;
						case DTBComm.START_INTERVAL_TIMETICKS:
							// A 16-bit value from 6-7 and a 32-bit big-endian value from 8-11. A
							// top byte of 0x80 or more makes the int sum wrap to a negative
							// number.
							cb.setTimeticksValues(cha,
									unsignedByte(startInterval_answer[6])*256 + unsignedByte(startInterval_answer[7]),
									unsignedByte(startInterval_answer[8])*16777216+unsignedByte(startInterval_answer[9])*65536
									+unsignedByte(startInterval_answer[10])*256+unsignedByte(startInterval_answer[11]));
							break;
						case DTBComm.START_INTERVAL_ADCN:
							// The count from bytes 8-9 is clamped to the pairs that fit between
							// index 10 and the sum byte. A 19-byte frame allows (19 - 11) / 2 = 4
							// values from bytes 10 to 17.
							int anzDaten = unsignedByte(startInterval_answer[8])*256 + unsignedByte(startInterval_answer[9]);
							anzDaten = Math.max(0, Math.min(anzDaten, (startInterval_answer.length - 11) / 2));
							int[] daten = new int[anzDaten];
							for(int i=0;i<daten.length*2;i+=2){
								daten[i/2] = unsignedByte(startInterval_answer[10+i])*256 + unsignedByte(startInterval_answer[11+i]); 
							}
							cb.setAdcNValues(cha, unsignedByte(startInterval_answer[6])*256 + unsignedByte(startInterval_answer[7]), anzDaten, daten);
							break;
						case DTBComm.START_INTERVAL_TEMPERATURE:
							cb.setTemperatureValues(cha, unsignedByte(startInterval_answer[6])*256 + unsignedByte(startInterval_answer[7]),
									unsignedByte(startInterval_answer[8])*256 + unsignedByte(startInterval_answer[9]));
							break;
						case DTBComm.START_INTERVAL_CAP:
							cb.setCapValues(cha, unsignedByte(startInterval_answer[6])*256 + unsignedByte(startInterval_answer[7]),
									unsignedByte(startInterval_answer[8])*256 + unsignedByte(startInterval_answer[9]));
							break;
						}
						break;
					case DTBComm.ERROR:
						// Other status values are ignored, and the caller keeps waiting until it
						// times out.
						DTBComm.this.startInterval_responseReceived = -1;
						break;
					default:
						break;
					}
				}});

			// The monitor is already held by this synchronized method, so this block only
			// re-enters it. The receive thread does not take the monitor, so replies still arrive,
			// while the alive poll and other requests block meanwhile.
			synchronized(this) {
				comms_send_command(cha, operation, data);
				int count = 0;
				while (DTBComm.this.startInterval_responseReceived == 0) {
					try {
						// The sleep counts only when it completes; an interrupted sleep adds
						// nothing to count.
						Thread.sleep(10);
						count += 10;
						if (count > TIME_OUT_COMMUNICATION_LOST) {
							throw new DTBException("communication lost", operation, DTBException.ERR_COMMUNICATION);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} }
			if (DTBComm.this.startInterval_responseReceived == 1) {
				return true;
			} else
				if (DTBComm.this.startInterval_responseReceived == -1) {
					throw new DTBException(getError(startInterval_answer),operation,DTBException.ERR_STATUS_ERROR);
				} else {
					throw new DTBException("other error",operation,DTBException.ERR_STATUS_ERROR);
				}
		}
	}

	/**
	 * Keys have the form "channel-command". A later registration under the same key replaces the
	 * earlier handler; for example, a second startInterval on the same channel and operation takes
	 * over the callback.
	 */
	private Hashtable<String,ResponseHandler> handlers = new Hashtable<String,ResponseHandler>();

	private void registerResponseHandler(byte cha, byte cmd, ResponseHandler handler)
	{
		handlers.put(cha+"-"+cmd, handler);
	}

	private void unregisterResponseHandler(byte cha, byte cmd)
	{
		if (handlers.containsKey(cha+"-"+cmd)) {
			handlers.remove(cha+"-"+cmd);
		}
	}
	/**
	 * Called on the receive thread with a copy of a complete frame that passed the sum check.
	 */
	abstract class ResponseHandler {
		public abstract void processResponse(byte[] data);
	}

	/**
	 * stopInterval returns true or throws, so these stop wrappers never return false.
	 */
	public boolean stopIntervalTimeticks(byte cha) throws DTBException
	{
		if(stopInterval(STOP_INTERVAL_TIMETICKS,cha)){	
			return true;
		}
		return false;
	}

	public boolean stopIntervalAdc(byte cha) throws DTBException
	{
		if(stopInterval(STOP_INTERVAL_ADC,cha)){	
			return true;
		}
		return false;
	}

	public boolean stopIntervalAdcN(byte cha) throws DTBException
	{
		if(stopInterval(STOP_INTERVAL_ADCN,cha)){	
			return true;
		}
		return false;
	}

	public boolean stopIntervalTemperature(byte cha) throws DTBException
	{
		if(stopInterval(STOP_INTERVAL_TEMPERATURE,cha)){
			return true;
		}
		return false;
	}

	public boolean stopIntervalCap(byte cha) throws DTBException
	{
		if(stopInterval(STOP_INTERVAL_CAP,cha)){
			return true;
		}
		return false;
	}


	private volatile byte stopInterval_responseReceived = 0;
	private byte[] stopInterval_answer;
	/**
	 * Sends the stop code without data. Its handler has a key of its own, so the start handler for
	 * the channel stays registered. Only OK and ERROR end the wait.
	 */
	private synchronized boolean stopInterval(byte operation,byte cha) throws DTBException
	{
	stopInterval_responseReceived = 0;
			registerResponseHandler(cha, operation, new ResponseHandler() {
			public void processResponse(byte[] data) {
				stopInterval_answer  = data;
				switch (stopInterval_answer[4]) {	
				case DTBComm.OK:
					stopInterval_responseReceived = 1;
					break;
				case DTBComm.ERROR:
					stopInterval_responseReceived = -1;
					break;
				}
			}});
			
			synchronized(this) {
				comms_send_command(cha, operation, null);
				int count = 0;
				while(stopInterval_responseReceived == 0)
				{
					try {
						Thread.sleep(10);
						count+=10;
						if(count>TIME_OUT_COMMUNICATION_LOST){
							throw new DTBException("communication lost",operation,DTBException.ERR_COMMUNICATION);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	}
			if(stopInterval_responseReceived == 1){
				return true;
			} else 
			{	
				throw new DTBException(getError(stopInterval_answer),operation,DTBException.ERR_STATUS_ERROR);
			}
	}

	/**
	 * Shared by the mainboard requests and setValues. Their synchronized methods let only one of
	 * them wait at a time, and the alive handler also writes answer.
	 */
	private volatile byte responseReceived = 0;
	private byte[] answer;

	/**
	 * The reply carries a count at 6 and channel numbers from 7. The count is clamped to the frame
	 * length, and a negative count gives an empty array. With a count of 3, bytes 7 to 9 are
	 * returned.
	 */
	public synchronized byte[] getChannels() throws DTBException{
		responseReceived = 0;
		registerResponseHandler(MAINBOARD, GET_CHANNELS, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:
					System.out.println("Log.....DTBComm.getChannels  "+getError(data));
					responseReceived = -1;
					break;

				}
			}});
		synchronized(this) 
		{
			comms_send_command(MAINBOARD, GET_CHANNELS, null);
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_CHANNELS,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(responseReceived == 1){
			byte[] channels = new byte[Math.max(0, Math.min(answer[6], answer.length - 7))];
			for(int i=0;i<channels.length;i++){
				channels[i] = answer[7+i];
			}
			return channels;
		} else 
		{	
			throw new DTBException(getError(answer),GET_CHANNELS,DTBException.ERR_STATUS_ERROR);
		}
	}

	/**
	 * Config bytes start at index 6, and their number is the declared length minus 2 (status and
	 * function byte). Byte 0 picks the type: 0 mainboard, 1 or 2 UniTNTD, 3 trigger, 4 CAP, 5
	 * temperature; other values give null. Each type keeps its text length at a different offset,
	 * and bytes are cast to char, so values of 0x80 or more become U+FF80 to U+FFFF.
	 */
	public synchronized DTBChannelInfo getChannelConfig(byte channel) throws DTBException{
		responseReceived = 0;
		registerResponseHandler(MAINBOARD, GET_CHANNEL_CONFIG, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:
					responseReceived = -1;
					break;

				}
			}});
		synchronized(this) {
			comms_send_command(MAINBOARD, GET_CHANNEL_CONFIG, new byte[]{channel});
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_CHANNEL_CONFIG,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(answer[4] == DTBComm.OK){
			byte[] channelConfig = new byte[unsignedByte(answer[2])*256+unsignedByte(answer[3])-2];
			for(int i=0;i<channelConfig.length;i++){
				channelConfig[i] = answer[6+i];
			}

			// the first config byte gives the channel type
			switch(channelConfig[0]){
			case MAINBOARD:
				String text = "";
				for(int i=0;i<channelConfig[5];i++)
				{
					text = text + (char)channelConfig[6+i];
				}
				// Mainboard layout: bytes 1 and 2, a 16-bit value at 3-4, text length at 5, text
				// from 6.
				return new DTBChannelInfo_Mainboard(this, channel,channelConfig[0],channelConfig[1],channelConfig[2],unsignedByte(channelConfig[3])*256+unsignedByte(channelConfig[4]),text);
			case 0x01:
			case 0x02:
				text = "";
				for(int i=0;i<channelConfig[11];i++)
				{
					text = text + (char)channelConfig[12+i];
				}
				// Layout: a 16-bit value at 1-2, single bytes 3 to 8, a 16-bit value at 9-10, text
				// length at 11, text from 12.
				return new DTBChannelInfo_UniTNTD(this, channel,channelConfig[0],
						unsignedByte(channelConfig[1])*256+unsignedByte(channelConfig[2]),
						channelConfig[3],channelConfig[4],channelConfig[5],channelConfig[6],
						channelConfig[7],channelConfig[8],
						unsignedByte(channelConfig[9])*256+unsignedByte(channelConfig[10]),
						text);
			case 0x03:
				text = "";
				for(int i=0;i<channelConfig[6];i++)
				{
					text = text + (char)channelConfig[7+i];
				}
				// Layout: bytes 1 to 3, a 16-bit value at 4-5, text length at 6, text from 7.
				return new DTBChannelInfo_Trigger(this, channel, channelConfig[0],channelConfig[1],
						channelConfig[2],channelConfig[3],unsignedByte(channelConfig[4])*256+unsignedByte(channelConfig[5]),text);
			case 0x04:
				text = "";
				for(int i=0;i<channelConfig[2];i++)
				{
					text = text + (char)channelConfig[3+i];
				}
				return new DTBChannelInfo_CAP(this, channel, channelConfig[0], channelConfig[1], text);
			case 0x05:
				text = "";
				for(int i=0;i<channelConfig[2];i++)
				{
					text = text + (char)channelConfig[3+i];
				}
				return new DTBChannelInfo_Temperatur(this, channel,channelConfig[0], channelConfig[1], text);
			default:
				return null;
			}
		} else 
		{	
			throw new DTBException(getError(answer),GET_CHANNEL_CONFIG,DTBException.ERR_STATUS_ERROR);
		}
	}

	/**
	 * Formats as major.minor, a space, then the text, with the numbers as signed decimals. Bytes
	 * 1, 4, 3, "abc" give "1.4 abc". The text loop also stops at the frame end.
	 */
	public synchronized String getVersion() throws DTBException {
		responseReceived = 0;
		registerResponseHandler(MAINBOARD, GET_VERSION, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:
					responseReceived = -1;
					break;

				}
			}});
		synchronized(this) {
			comms_send_command(MAINBOARD, GET_VERSION, null);
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_VERSION,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(answer[4] == DTBComm.OK){
			String versionString = answer[6]+"."+answer[7]+' ';
			for(int i=0;(i<answer[8]) && (9+i<answer.length);i++){
				versionString += (char)answer[9+i];
			}
			return versionString;
		} else 
		{	
			throw new DTBException(getError(answer),GET_VERSION,DTBException.ERR_STATUS_ERROR);
		}
	}
	
	/**
	 * Parsing is left to SystemInfo.readFromAnswer. openCommunication relies on its statusFlash
	 * and application version fields.
	 */
	public synchronized SystemInfo getSystemInfo()throws DTBException {
		
		responseReceived = 0;
		registerResponseHandler(MAINBOARD,GET_SYSTEM_INFO,new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:	
					System.out.println("Log.....DTBComm.getSystemInfo "+getError(answer));
					responseReceived = -1;
					break;
				}
			}});
		
				synchronized(this) {
					comms_send_command(MAINBOARD,GET_SYSTEM_INFO, null);
					int count = 0;
					while(responseReceived == 0){
						try {
							Thread.sleep(10);
							count+=10;
							if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_SYSTEM_INFO,DTBException.ERR_COMMUNICATION);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if(answer[4] == DTBComm.OK){
					SystemInfo result = new SystemInfo();
					result.readFromAnswer(answer);
					return result;
				} else 
				{	
					throw new DTBException(getError(answer),GET_SYSTEM_INFO,DTBException.ERR_STATUS_ERROR);
				}
	}

	/**
	 * Sends 1536 bytes of 0xFF as an ordinary page write, with no read-back.
	 */
	public void clearFlashPage(byte page) throws DTBException {
		byte[] emptyData = new byte[1536];
		for (int i = 0; i < 1536; i++) {
			emptyData[i] = (byte) 0xFF;
		}
		sendFlashPage(page, emptyData);
	}

	/**
	 * The payload is 0x00, the page, then 1536 bytes, 1538 in all, which makes a length field of
	 * 1539 (06 03) and a 1544-byte frame. flashData must hold at least 1536 bytes or arraycopy
	 * throws.
	 */
	public synchronized void sendFlashPage(byte page, byte[] flashData) throws DTBException {

		byte[] parameter = new byte[2+1536];
		parameter[0] = (byte)0x00;
		parameter[1] = page;
		System.arraycopy(flashData, 0, parameter, 2, 1536);

		responseReceived = 0;
		registerResponseHandler(MAINBOARD,FLASH_PAGE ,new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:	
					System.out.println("Log.....DTBComm.sendFlashPage "+getError(answer));
					responseReceived = -1;
					break;
				}
			}});

		synchronized(this) {
			comms_send_command(MAINBOARD,FLASH_PAGE, parameter);
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",FLASH_PAGE,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// count is roughly the milliseconds waited for the acknowledgement.
			System.out.println("Log.....DTBComm.sendFlashPage OK! count="+count);
		}
		if(answer[4] != DTBComm.OK){
			throw new DTBException(getError(answer),FLASH_PAGE,DTBException.ERR_STATUS_ERROR);
		}
	}
	
	/**
	 * The request is {0x00, page}. The reply's page data starts at index 6, so a frame shorter
	 * than 1542 bytes makes arraycopy throw.
	 */
	public synchronized byte[] readFlashPage(byte page) throws DTBException {

		responseReceived = 0;
		registerResponseHandler(MAINBOARD, READ_PAGE ,new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:	
					System.out.println("Log.....DTBComm.readFlashPage "+getError(answer));
					responseReceived = -1;
					break;
				}
			}});

		synchronized(this) {
			byte[] parameter = new byte[2];
			parameter[1] = page;
			comms_send_command(MAINBOARD, READ_PAGE, parameter);
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",READ_PAGE,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if(answer[4] == DTBComm.OK){
			byte[] pageData = new byte[1536];
			System.arraycopy(answer, 6, pageData, 0, 1536);
			return pageData;
		} else {
			throw new DTBException(getError(answer),READ_PAGE,DTBException.ERR_STATUS_ERROR);
		}
	}

	/**
	 * openCommunication sends this on every opening; it throws unless the status is OK.
	 */
	public synchronized void gotoApplication() throws DTBException 
	{

		responseReceived = 0;
		registerResponseHandler(MAINBOARD, GOTO_APPLICATION ,new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:	
					System.out.println("Log.....DTBComm.gotoApplication "+getError(answer));
					responseReceived = -1;
					break;
				}
			}});

		synchronized(this) 
		{
			comms_send_command(MAINBOARD, GOTO_APPLICATION, null);
			int count = 0;
			while(responseReceived == 0)
			{
				try 
				{
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GOTO_APPLICATION,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if(answer[4] != DTBComm.OK){
			throw new DTBException(getError(answer),GOTO_APPLICATION,DTBException.ERR_STATUS_ERROR);
		}
	}






	/**
	 * Returns the status bytes that follow the count byte.
	 */
	public synchronized byte[] getStatus() throws DTBException{
		responseReceived = 0;
		registerResponseHandler(MAINBOARD, GET_STATUS, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {					
				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:
					System.out.println("Log.....DTBComm.getStatus "+getError(answer));
					responseReceived = -1;
					break;

				}
			}});
		synchronized(this) {
			comms_send_command(MAINBOARD, GET_STATUS, null);
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_STATUS,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(answer[4] == DTBComm.OK){
			// The count is unsigned and clamped to the frame length. The status bytes follow the
			// count byte at index 6, up to the lrc.
			int anzahlStatusBytes = Math.min(unsignedByte(answer[6]), answer.length - 8);
			byte[] statusBytes = new byte[anzahlStatusBytes];
			for(int i=0;i<anzahlStatusBytes;i++){
				statusBytes[i]=answer[7+i];
			}
			return statusBytes;		
		} else 
		{	
			throw new DTBException(getError(answer),GET_STATUS,DTBException.ERR_STATUS_ERROR);
		}
	}




	/**
	 * A 16-bit byte count at 6-7 is halved and clamped to the value pairs between index 8 and the
	 * sum byte. A count of 16 yields 8 samples from bytes 8 to 23 when the frame has at least 25
	 * bytes.
	 */
	public synchronized int[] getImage(byte channel) throws DTBException{

		if(channel == DTBComm.MAINBOARD) throw new DTBException("channel number not allowed",GET_IMAGE,DTBException.ERR_PARAMETER);

		responseReceived = 0;
		// The request goes to the mainboard with the channel as its data, and the response is keyed
		// on MAINBOARD and GET_IMAGE.
		registerResponseHandler(MAINBOARD, GET_IMAGE, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer  = data;
				switch (answer[4]) {		

				case DTBComm.OK:
					responseReceived = 1;
					break;

				case DTBComm.ERROR:
					System.out.println("Log.....DTBComm.getImage "+getError(answer));
					responseReceived = -1;
					break;

				}
			}});
		synchronized(this) {
			comms_send_command(MAINBOARD, GET_IMAGE, new byte[]{channel});
			int count = 0;
			while(responseReceived == 0){
				try {
					Thread.sleep(10);
					count+=10;
					if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",GET_IMAGE,DTBException.ERR_COMMUNICATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if(answer[4] == DTBComm.OK){

			int[] data = new int[Math.max(0, Math.min((unsignedByte(answer[6])*256+unsignedByte(answer[7]))/2, (answer.length - 9)/2))];
			for(int i=0;i<data.length*2;i+=2)
			{
				data[i/2] = unsignedByte(answer[8+i])*256 + unsignedByte(answer[9+i]); 
			}
			return data;
		} else 
		{	
			throw new DTBException(getError(answer),GET_IMAGE,DTBException.ERR_STATUS_ERROR);
		}
	}

	public boolean setAdcOffset(byte channel, short offset) throws DTBException
	{
		// A negative offset goes out in two's complement; -1 becomes ff ff.
		return setValues(channel, SET_ADC_OFFSET, new byte[]{high(offset),low(offset)});	
	}

	public boolean setAdcGain(byte channel, byte gain) throws DTBException
	{
		// Range checks in the setters throw code 2 before anything is sent.
		if((gain < 0) || (gain > 15))throw new DTBException("value out of range",SET_ADC_GAIN,2);

		return setValues(channel, SET_ADC_GAIN, new byte[]{gain});	

	}

	/**
	 * Unlike getImage, both the request and the handler key use the channel itself. Returns true
	 * or throws.
	 */
	private synchronized boolean setValues(byte channel, byte cmd, byte[] data)
			throws DTBException
	{
		if(channel == DTBComm.MAINBOARD){
			throw new DTBException("channel number not allowed",cmd,DTBException.ERR_PARAMETER);
		} else {
			

			responseReceived = 0;
			registerResponseHandler(channel, cmd, new ResponseHandler() {
				public void processResponse(byte[] data) {
					answer  = data;
					switch (answer[4]) {		
					case DTBComm.OK:
						responseReceived = 1;
						break;

					case DTBComm.ERROR:
						System.out.println("Log.....DTBComm.setValues "+getError(answer));	
						responseReceived = -1;
						break;

					}
				}});
			synchronized(this) {
				comms_send_command(channel, cmd, data);
				int count = 0;
				while(responseReceived == 0){
					try {
						Thread.sleep(10);
						count+=10;
						if(count>TIME_OUT_COMMUNICATION_LOST) throw new DTBException("communication lost",cmd,DTBException.ERR_COMMUNICATION);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(answer[4] == DTBComm.OK){
				return true;
			} else 
			{	
				throw new DTBException(getError(answer),cmd,DTBException.ERR_STATUS_ERROR);
			}

		}
	}

	public boolean setAdcGnd(byte channel, byte gnd) throws DTBException
	{
		if((gnd < 0) || (gnd > 1))throw new DTBException("value out of range",SET_ADC_GND,2);

		return setValues(channel, SET_ADC_GND, new byte[]{gnd});

	}
	public boolean setAdcDc(byte channel, byte kopplung) throws DTBException
	{
		if((kopplung < 0) || (kopplung > 1))throw new DTBException("value out of range",SET_ADC_DC,2);

		return setValues(channel, SET_ADC_DC, new byte[]{kopplung});

	}

	public boolean setAdcFilter(byte channel, byte filter) throws DTBException
	{
		if((filter < 0) || (filter > 1))throw new DTBException("value out of range",SET_ADC_FILTER,2);

		return setValues(channel, SET_ADC_FILTER, new byte[]{filter});
	}

	public boolean setTimebase(byte channel, byte timebase) throws DTBException
	{
		// Only 10 to 15 are accepted.
		if((timebase < 10) || (timebase > 15))throw new DTBException("value out of range",SET_TIME_BASE,2);

		return setValues(channel, SET_TIME_BASE, new byte[]{timebase});
	}

	public boolean setTrigger(byte channel, byte triggerPegel)  throws DTBException 
	{
		if((triggerPegel < 0) || (triggerPegel > 15))throw new DTBException("value out of range",SET_TRIGGER,2);

		return setValues(channel, SET_TRIGGER, new byte[]{triggerPegel });
	}

	public boolean setTrgGain(byte channel, byte gain) throws DTBException 
	{
		if((gain < 0) || (gain > 15))throw new DTBException("value out of range",SET_TRG_GAIN,2);

		return setValues(channel, SET_TRG_GAIN, new byte[]{gain});
	}


	public boolean setTrgLevel(byte channel, byte level) throws DTBException
	{
		if((level < 0) || (level > 7))throw new DTBException("value out of range",SET_TRG_LEVEL,2);

		return setValues(channel, SET_TRG_LEVEL, new byte[]{level});
	}
	
	public boolean setTrgHold(byte channel, byte hold) throws DTBException 
	{
		if((hold < 0) || (hold > 1))throw new DTBException("value out of range",SET_TRG_HOLD,2);

		return setValues(channel, SET_TRG_HOLD, new byte[]{hold});
	}

	public boolean setCapCyl(byte channel, byte cylinder) throws DTBException 
	{
		if((cylinder < 1) || (cylinder > 12))throw new DTBException("value out of range",SET_CAP_CYL,2);

		return setValues(channel, SET_CAP_CYL, new byte[]{cylinder});
	}


	public boolean setTemp1Ntc(byte channel, byte ntc) throws DTBException 
	{
		// Only 0 is accepted.
		if(ntc != 0)throw new DTBException("value out of range",SET_TEMP1_NTC,2);
		return setValues(channel, SET_TEMP1_NTC, new byte[]{ntc});
	}

	/**
	 * 0 while waiting, 1 for OK, -1 for ERROR, as in the other request flags.
	 */
	private volatile byte getAlive_responseReceived = 0;
	// polls the mainboard once a second until terminateGetAlive is set
	public void getAlive() throws DTBException 
	{
		// The handler is registered once for the whole loop. Each round sends and waits under the
		// monitor, then sleeps one second outside it so other requests can run. On a timeout or an
		// ERROR reply, getAliveTerminated is set before throwing, so closeCommunication does not
		// wait for a thread that has ended.
		registerResponseHandler(MAINBOARD, GET_ALIVE, new ResponseHandler() {
			public void processResponse(byte[] data) {
				answer = data;
				switch (data[4]) {					
				case DTBComm.OK:
					getAlive_responseReceived = 1;
					break;

				case DTBComm.ERROR:
					getAlive_responseReceived = -1;
					break;

				}
			}});
		while(!terminateGetAlive)
		{
			synchronized(this) 
			{
				getAlive_responseReceived = 0;
				comms_send_command(MAINBOARD, GET_ALIVE, null);
				int count = 0;
				while(getAlive_responseReceived == 0){
					try {
						Thread.sleep(10);
						count+=10;
						if(count>TIME_OUT_COMMUNICATION_LOST) {
							getAliveTerminated = true;
							throw new DTBException("communication lost",GET_ALIVE,DTBException.ERR_COMMUNICATION);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(getAlive_responseReceived == 1){
			} else 
			{	
				getAliveTerminated = true;
				throw new DTBException(getError(answer),GET_ALIVE,DTBException.ERR_STATUS_ERROR);
			}

			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		getAliveTerminated = true;
	}
	/**
	 * Always two hex digits: 0x05 becomes "5" and is padded to "05", while (byte)0x80 becomes
	 * "ffffff80" and is cut to "80".
	 */
	private String logByte(byte b)
	{
		String s = Integer.toHexString((int)b);

		if( s.length() == 1 ) {
			return "0" + s;
		} else if( s.length() == 2 ) {
			return s;
		} else {
			return s.substring(s.length()-2);
		}	
	}
}
