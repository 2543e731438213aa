package wga3;

import com.jniwrapper.Function;
import com.jniwrapper.IntBool;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;

import wga3.rawstructures.GUID;
import wga3.rawstructures.OVERLAPPED;
import wga3.rawstructures.SP_DEVICE_INTERFACE_DATA;
import wga3.rawstructures.SP_DEVICE_INTERFACE_DETAIL_DATA;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

/**
 * Provides serial communication on Wga3.
 * Makes USB-JNI stuff.
 */
public class Wga3Communication
{
	private static final int WAIT_OBJECT_0 = 0;
	private static final int WAIT_TIMEOUT = 0x0102;
	
    private static final int INVALID_HANDLE_VALUE   = -1;
    private static final int GENERIC_READ           = 0x80000000;
    private static final int GENERIC_WRITE          = 0x40000000;
    private static final int FILE_SHARE_READ        = 0x00000001;
    private static final int FILE_SHARE_WRITE       = 0x00000002;
    private static final int OPEN_EXISTING          = 3;
    private static final int FILE_FLAG_OVERLAPPED   = 0x40000000;

    private static final int DIGCF_PRESENT          = 0x00000002; // Return only devices that are currently present in a system.
    private static final int DIGCF_DEVICEINTERFACE  = 0x00000010; // Return devices that support device interfaces for the specified device interface classes. These devices must have set the DeviceClass member of the DeviceInterfaceData parameter passed to SetupDiEnumDeviceInterfaces.

    /**
     * Compared with the value Function.invoke returns, which this code treats as the last Win32
     * error of the call.
     */
    private static final int ERROR_IO_PENDING       = 997;

    protected static final int DEFAULT_TIMEOUT = 2000;						/* default/serial communcation timeout for profi protocoll (ms) */
    public static final int SERIAL_COMMUNICATION_WATCHDOG_TIMEOUT = 5000;	/* total timeout for serial communication (watchdog) (ms) */
	
    public static final int COMMUNICATION_Closed = 0;				/* no communication channel open */
    public static final int COMMUNICATION_Serial = 1;				/* serial communication */
    public static final int COMMUNICATION_USB = 2;					/* USB communication */

    protected int communicationType = COMMUNICATION_Closed;		    /* type of current connection to box */
    
    protected boolean debugOn = false;

    protected int comPort;						/* com port       */
    protected int baudRate;						/* baudrate       */

    private static final String GUID_BLEILE_USB_DRIVER = "{E2326F0E-98EF-4C10-94B9-57F04D3D8D4E}";
    /**
     * Both handles start out invalid; the USB open and close code compares against this value.
     */
    protected UInt32 hOutput      = new UInt32(INVALID_HANDLE_VALUE);  // Output handle (device)
    protected UInt32 hInput       = new UInt32(INVALID_HANDLE_VALUE);  // Input handle (device)
    /**
     * 0 means the event has not been created yet.
     */
    protected UInt32 hWriteEventObject = new UInt32(0);	// objekt handle
    protected UInt32 hReadEventObject = new UInt32(0);	// objekt handle
    protected OVERLAPPED bulkWriteOverlapped = null;    // Overlapped structure for asynchronous IO
    protected OVERLAPPED bulkReadOverlapped  = null;    // Overlapped structure for asynchronous IO
    
    protected SerialCommunicationDriver serial_port = null;
    // the thread of the last serial exchange; after a watchdog timeout it may still read the port
    private Thread serialWorker = null;

    private Library setupApi;
    private Function setupDiGetDeviceInterfaceDetail;
    private Function setupDiGetClassDevs;
    private Function setupDiEnumDeviceInterfaces;
    private Function setupDiDestroyDeviceInfoList;

    private Library kernel32;
    private Function resetEvent;
    private Function cancelIo;
    private Function closeHandle;
    private Function waitForSingleObject;
    private Function createEvent;
    private Function getOverlappedResult;
    private Function createFile;
    private Function writeFile;
    private Function readFile;
    
    public Wga3ErrorsAndWarnings err = null;

    protected Wga3HardwareCallbackInterface callback;	/* for on-the-fly acknowledge of errors and warning to the box (notification while com port is active) */

    protected Wga3LogProvider log_provider;
    
    /**
     * All native functions are looked up here, so the constructor needs SetupApi and Kernel32. The
     * W variants are used because strings are passed as UnicodeString.
     */
    public Wga3Communication(Wga3LogProvider log_provider) {
        this.log_provider = log_provider;
        
        /* load JNI functions from native libraries */
        setupApi = new Library("SetupApi");
        setupDiGetDeviceInterfaceDetail = setupApi.getFunction("SetupDiGetDeviceInterfaceDetailW");
        setupDiGetClassDevs = setupApi.getFunction("SetupDiGetClassDevsW");
        setupDiEnumDeviceInterfaces = setupApi.getFunction("SetupDiEnumDeviceInterfaces");
        setupDiDestroyDeviceInfoList = setupApi.getFunction("SetupDiDestroyDeviceInfoList");
        
        kernel32 = new Library("Kernel32");
        resetEvent = kernel32.getFunction("ResetEvent");
        cancelIo = kernel32.getFunction("CancelIo");
        closeHandle = kernel32.getFunction("CloseHandle");
        waitForSingleObject = kernel32.getFunction("WaitForSingleObject");
        createEvent = kernel32.getFunction("CreateEventW");
        getOverlappedResult = kernel32.getFunction("GetOverlappedResult");
        createFile = kernel32.getFunction("CreateFileW");
        writeFile = kernel32.getFunction("WriteFile");
        readFile = kernel32.getFunction("ReadFile");
    }
    
	
    /**
     * Update state on the state machine.
     * Forwards to the callback if one is set.
     */
    public void updateState(int status, int[] errors,
            int[] warnings)
    {
    	// Without a callback the update is dropped.
    	if (callback != null)
    		callback.updateState(status,errors,warnings);
    }
    
    
    /**
     * Get connection type.
     *
     * @return COMMUNICATION_Closed, COMMUNICATION_Serial or COMMUNICATION_USB
     */
    public synchronized int getCommunicationType()
    {
        return communicationType;
    }
    
    
    /**
     * Set intensive communication logging.
     *
     * @param logCommunication "true" activates logging
     */
    public void setDebugCommunicationLog(boolean logCommunication)
    {
    	debugOn = logCommunication;
    }

    /**
     * Do we have set intensive communication logging?
     *
     * @return "true" for intensive communication logging
     */
    public boolean getDebugCommunicationLog()
    {
    	return debugOn;
    }


    /**
     * Flushes input buffer.
     *
     **/
    protected void commFlushInBuffer()
    {
        switch (communicationType)
        {
        case COMMUNICATION_Closed:
            break;

        case COMMUNICATION_Serial:
            try
            {
                // Drains the input as long as a byte shows up within 100 ms. A port error just
                // ends the flush, and USB or a closed port has nothing to flush here.
                while(serial_port.available(100))
                    serial_port.read(100);
            }
            catch (SerialCommunicationException e)
            {
                break; /* stop flush */
            }
            break;

        case COMMUNICATION_USB:
            break;
        }
    }

    
    
    /**
     * Open one instance of a device and return the handle.
     *
     * @param hardwareDeviceInfo
     * @param deviceInfoData
     * @param devName receives the device path
     */
    private UInt32 usbWinOpenOneDevice(UInt32 hardwareDeviceInfo, SP_DEVICE_INTERFACE_DATA deviceInfoData, UnicodeString devName)
    {
    	int predictedLength;
    	IntBool retBool;
    	
        /* One way to get the required buffer length is to use the SetupDiGetDeviceInterfaceDetail
         * function twice.  The first time, the buffer length is passed as zero, and the function will
         * put the required buffer length in requiredLength.  The second time SetupDiGetDeviceInterfaceDetail is
         * called, the DeviceInterfaceDetailData buffer is passed, and sized using the requiredLength value obtained
         * earlier.
         */
    	
        UInt32 requiredLength = new UInt32(0);
        // The first call gets no buffer and size 0 and only serves to fill requiredLength, so its
        // return value is not checked.
        setupDiGetDeviceInterfaceDetail.invoke(null, new Parameter[]{hardwareDeviceInfo, new Pointer(deviceInfoData), new Pointer.Void(), new UInt32(0), new Pointer(requiredLength), new Pointer.Void()});
        predictedLength = (int) requiredLength.getValue();

        SP_DEVICE_INTERFACE_DETAIL_DATA functionClassDeviceData = new SP_DEVICE_INTERFACE_DETAIL_DATA(predictedLength + 2);
        functionClassDeviceData.cbSize.setValue(6); // cbSize is 6 on 32-bit Windows (8 on 64-bit)

        retBool = new IntBool();
        setupDiGetDeviceInterfaceDetail.invoke(retBool, new Parameter[]{hardwareDeviceInfo, new Pointer(deviceInfoData), new Pointer(functionClassDeviceData), new UInt32(predictedLength), new Pointer(requiredLength), new Pointer.Void()});
        // On failure the caller gets INVALID_HANDLE_VALUE and devName keeps its previous content.
        if (!retBool.getBooleanValue()) {
            return new UInt32(INVALID_HANDLE_VALUE);
        }
        devName.setValue(functionClassDeviceData.getDevicePathAsString());

        UInt32 result = new UInt32();
        // This handle only proves the device path can be opened. The caller closes it and opens
        // the two pipes separately.
        createFile.invoke(
                result,
                new Parameter[]{
                        devName,
                        new UInt32(GENERIC_READ | GENERIC_WRITE), new UInt32(FILE_SHARE_READ | FILE_SHARE_WRITE),
		                new Pointer.Void(), new UInt32(OPEN_EXISTING), new UInt32(0), new Pointer.Void()});
        return result;
    }

    /**
     * Enumerate all attached USB devices and open the first one.
     * guid = interface guid from driver installer
     * 
     * @param guid Interface guid
     * @param outNameBuf returns found USB devices (Windows) names
     * @return handle of the opened device or INVALID_HANDLE_VALUE
     */
    private UInt32 usbWinOpenUsbDevice(String guid, UnicodeString outNameBuf)
    {
    	UInt32 result = new UInt32(INVALID_HANDLE_VALUE);
    	
    	int i = 0;
    	IntBool retCode;
    	UInt32 hardwareDeviceInfo = new UInt32();
    	
        // Create the structure needed to request a class.
        GUID guid_struct = new GUID(guid);

        // call the enumeration function
        setupDiGetClassDevs.invoke(hardwareDeviceInfo, new Parameter[]{new Pointer(guid_struct), new Pointer.Void(), new Pointer.Void(), new UInt32(DIGCF_DEVICEINTERFACE | DIGCF_PRESENT)});

        // Create the structure needed to enumrate the devices.
        SP_DEVICE_INTERFACE_DATA deviceInfoData = new SP_DEVICE_INTERFACE_DATA();
        // 28 is the size of SP_DEVICE_INTERFACE_DATA on 32-bit Windows: 4 (cbSize) + 16 (GUID) + 4
        // (Flags) + 4 (Reserved pointer). A 64-bit process would need 32.
        deviceInfoData.cbSize.setValue(28);
        
        // enumerate all devices and open the first one that works
        for (; ; )
        {
            retCode = new IntBool();
            // Member index i walks the list from 0. The loop ends with the first device that
            // opens, or when the enumeration fails (ERROR_NO_MORE_ITEMS at the end). Devices
            // whose detail query or open fails are skipped.
            setupDiEnumDeviceInterfaces.invoke(retCode, new Parameter[]{hardwareDeviceInfo, new Pointer.Void(), new Pointer(guid_struct), new UInt32(i), new Pointer(deviceInfoData)});
            
            if (retCode.getBooleanValue())
            {
            	result = usbWinOpenOneDevice(hardwareDeviceInfo,deviceInfoData,outNameBuf);
            	// After a failed attempt, outNameBuf may still hold the path of the device tried
            	// last.
            	if ((int)result.getValue() != INVALID_HANDLE_VALUE)
            	{
                    // The device info list is destroyed on both exits.
                    setupDiDestroyDeviceInfoList.invoke(null, hardwareDeviceInfo);
            		return result;
            	}
            }
            else
            {
                // the SetupDiEnumDeviceInfo return 0 if there's an error or there are no more devices;
                // either ends the enumeration
                break;
            }
            i++;
        }

        // destroy the list and exit
        setupDiDestroyDeviceInfoList.invoke(null, hardwareDeviceInfo);

        return result;
    }
    
    /**
     * Just get the device name of an USB device.
     * The device is opened only briefly and closed again.
     * 
     * @param guid
     * @param outNameBuf
     * @return true if a device was found
     */
    private boolean usbWinGetUsbDeviceFileName(String guid, UnicodeString outNameBuf)
    {
    	UInt32 hDev;
    	hDev = usbWinOpenUsbDevice(guid, outNameBuf);
    	
    	if ((int)hDev.getValue() != INVALID_HANDLE_VALUE)
    	{
    		closeHandle.invoke(null, hDev);
    		return true;
    	}
    	return false;
    }


    /**
     * Open USB port.
     * Throws a Wga3Exception if it can't open the USB port.
     * 
     * @param deviceName
     */
    private void usbOpenPort(String deviceName) throws Wga3Exception
    {
    	// State is set to closed first and to USB only at the end, so any failure leaves the
    	// object closed.
    	communicationType = COMMUNICATION_Closed;
    	
        try
        {
            hOutput.setValue(INVALID_HANDLE_VALUE);
            hInput.setValue(INVALID_HANDLE_VALUE);

            // Write device
            UnicodeString writeDeviceName = new UnicodeString(deviceName + "\\\\PIPE00");

            // The write pipe is the device path plus "\PIPE00" (the Java literal doubles the
            // escapes), and the read pipe is "\PIPE01". Both are opened overlapped so every
            // transfer can be bounded by a wait timeout.
            long lastError = createFile.invoke(hOutput, new Parameter[]{
                new Pointer(writeDeviceName),
                new UInt32(GENERIC_WRITE),
                new UInt32(FILE_SHARE_WRITE),
                new Pointer.Void(),
                new UInt32(OPEN_EXISTING),
                new UInt32(FILE_FLAG_OVERLAPPED),
                new Pointer.Void()});
            
            // UInt32 keeps the handle unsigned, so INVALID_HANDLE_VALUE comes back as 4294967295.
            // The (int) cast turns it into -1 for the comparison.
            if ((int)hOutput.getValue() == INVALID_HANDLE_VALUE)
            {
                throw new Wga3Exception(Wga3Exception.ERR_OPENING_USB_PORT, "usbOpenPort.createFile for output W32-Error: "+lastError);
            }

            // events for USB write
            if (hWriteEventObject.getValue() == 0)
            {
                // The event and its OVERLAPPED are created only once, while the handle is still 0.
                // usbClosePort keeps them, so a reopen reuses them.
                createEvent.invoke(hWriteEventObject, new Parameter[]{new Pointer.Void(), new IntBool(true), new IntBool(false), new Pointer.Void()});
                bulkWriteOverlapped = new OVERLAPPED();
                // The wait calls below depend on this event being in the OVERLAPPED. The offsets
                // stay 0.
                bulkWriteOverlapped.hEvent.setValue(hWriteEventObject.getValue());
                bulkWriteOverlapped.offset.setValue(0);
                bulkWriteOverlapped.offsetHigh.setValue(0);
            }
            
            // Read device
            lastError = createFile.invoke(hInput, new Parameter[]{
                new Pointer(new UnicodeString(deviceName + "\\\\PIPE01")),
                new UInt32(GENERIC_READ),
                new UInt32(FILE_SHARE_READ),
                new Pointer.Void(),
                new UInt32(OPEN_EXISTING),
                new UInt32(FILE_FLAG_OVERLAPPED),
                new Pointer.Void()});
            
            if ((int)hInput.getValue() == INVALID_HANDLE_VALUE)
            {
                throw new Wga3Exception(Wga3Exception.ERR_OPENING_USB_PORT, "usbOpenPort.createFile for input W32-Error: "+lastError);
            }

            // events for USB read
            if (hReadEventObject.getValue() == 0)
            {
                createEvent.invoke(hReadEventObject, new Parameter[]{new Pointer.Void(), new IntBool(true), new IntBool(false), new Pointer.Void()});
                bulkReadOverlapped = new OVERLAPPED();
                bulkReadOverlapped.hEvent.setValue(hReadEventObject.getValue());
                bulkReadOverlapped.offset.setValue(0);
                bulkReadOverlapped.offsetHigh.setValue(0);
            }
            
        }
        catch (Exception ex)
        {
        	// Every exception ends here, including the Wga3Exception thrown above for a bad
        	// handle. It is rethrown with code 9 and "Open USB Port:" in front of the original
        	// text. Errors while closing are ignored.
        	try
        	{
        		closeHandle.invoke(null, hOutput);
        		closeHandle.invoke(null, hInput);
        	}
        	catch (Exception e)
        	{ /* ignore */
        	}
        	hOutput.setValue(INVALID_HANDLE_VALUE);
        	hInput.setValue(INVALID_HANDLE_VALUE);
        	
			String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new Wga3Exception(Wga3Exception.ERR_OPENING_USB_PORT, "Open USB Port: " + description);
        }

        communicationType = COMMUNICATION_USB;
    }
    

    
    /**
     * Close USB port.
     */
    private void usbClosePort()
    {
        if ((int)hOutput.getValue() != INVALID_HANDLE_VALUE)
        {
            // CancelIo aborts pending overlapped operations on the handle before it is closed. The
            // event objects stay for the next open.
            cancelIo.invoke(null, hOutput);
            closeHandle.invoke(null, hOutput);
            hOutput.setValue(INVALID_HANDLE_VALUE);
        }
        if ((int)hInput.getValue() != INVALID_HANDLE_VALUE)
        {
            cancelIo.invoke(null, hInput);
            closeHandle.invoke(null, hInput);
            hInput.setValue(INVALID_HANDLE_VALUE);
        }
    }
    

    /**
     * Close communication port.
     * @throws Wga3Exception 
     */
    private void commClosePort() throws Wga3Exception
    {
        try
        {
            switch (communicationType)
            {
            case COMMUNICATION_Closed:
                break;

            case COMMUNICATION_Serial:
                serial_port.closeComPort();
                break;

            case COMMUNICATION_USB:
            	usbClosePort();
                break;
            }

        }
        catch (Exception ex)
        {
            // On a close error the state still becomes closed before code 2 is thrown, so a new
            // open is possible.
            communicationType = COMMUNICATION_Closed;
            
            //Throw a proper exception.
			String description = ex.getClass().getName() + " " + ex.getMessage();
			 throw new Wga3Exception(Wga3Exception.ERR_CLOSING_COM_PORT, "Close Error: " + description);
        }
        communicationType = COMMUNICATION_Closed;
    }
    

    /**
     * Forcedly reset Wga3 status. If clear errors is true - Wga3 is in no error state at the end.
     *
     * @param clear_errors
     */
    public synchronized void forceCloseWga3(boolean clear_errors)
    {
        try
        {
            switch (communicationType)
            {
            case COMMUNICATION_Closed:
                break;

            case COMMUNICATION_Serial:
                serial_port.closeComPort();
                break;

            case COMMUNICATION_USB:
            	usbClosePort();
                break;
            }
        }
        catch (Exception e)
        {
        }

        // For USB the handles are reset again in case usbClosePort threw before resetting them.
        // All close errors are swallowed here.
        if (communicationType == COMMUNICATION_USB)
        {
            hOutput.setValue(INVALID_HANDLE_VALUE);
            hInput.setValue(INVALID_HANDLE_VALUE);
        }
        communicationType = COMMUNICATION_Closed;
        // err has to be assigned before this runs. It is called unconditionally, also from failing
        // USB reads and writes.
        err.setToUnconnectedState(clear_errors,false);
    }




    /**
     * Perform all actions needed to open a serial port connection to Wga3.
     * Set all the connection parameters of this class.
     *
     * @param port_info serial port info where to connect
     * @throws Wga3Exception Wga3 already open
     * @throws Wga3Exception open failed
     */
    public synchronized void openWga3_Serial(SerialPortInfo port_info) throws Wga3Exception
    {
        // Only one channel at a time: opening while serial or USB is open fails with code 3.
        if (communicationType != COMMUNICATION_Closed)
        {
        	log2("openWga3_Serial","throwing ERR_WGA3_IS_OPEN");
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_OPEN, "WGA3 is open!");
        }

        try
        {
        	log4("openWga3_Serial","calling getDriver");
            serial_port = port_info.getDriver();
            log2("openWga3_Serial","successful getDriver name="+serial_port.getClass().getName());
            
            serial_port.openComPort(port_info, 1, 8, 1, 0, 1000);
            
            log2("openWga3_Serial","successful openComPort");
        }
        catch (SerialCommunicationException sce)
        {
        	log2("openWga3_Serial","exception while initialising com-port "+sce.getMessage());
            try
            {
                serial_port.closeComPort();
            }
            catch (Exception ex)
            {
            	log2("openWga3_Serial","exception while closing com-port "+ex.getMessage());
            }

            communicationType = COMMUNICATION_Closed;
            throw new Wga3Exception(Wga3Exception.ERR_OPENING_COM_PORT, "open failed");
        }

        // Set only after openComPort succeeds. On failure the port is closed again and code 1 is
        // thrown.
        communicationType = COMMUNICATION_Serial;
    }
    

    /**
     * Open a USB connection to Wga3.
     * Throws a Wga3Exception if it can't open the USB port.
     *
     * @throws Wga3Exception
     */
    public synchronized void openWga3_USB() throws Wga3Exception
    {
        if (communicationType != COMMUNICATION_Closed)
        {
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_OPEN, "WGA3 is open!");
        }

        // String memory - 250 Bytes, more will not be required on Windows
        UnicodeString deviceName = new UnicodeString("", 250);
        // deviceName was created with room for 250 characters.
        if(usbWinGetUsbDeviceFileName(GUID_BLEILE_USB_DRIVER, deviceName))
        {
        	/* USB Devicetreiber gefunden */
        	
            try
            {
                // A 500 ms pause separates closing the probe handle from opening the pipes. An
                // interrupt only shortens it.
                Thread.sleep(500);
            }
            catch (InterruptedException iex)
            {
            }

            usbOpenPort(deviceName.getValue());
            communicationType = COMMUNICATION_USB;
        }
        else
        {
        throw new Wga3Exception(Wga3Exception.ERR_OPENING_USB_PORT, "WGA3 USB Devicetreiber nicht gefunden!");
        }
    }
    

    /**
     * Perform all actions needed to close a serial port connection to Wga3.
     *
     * @throws Wga3Exception
     */
    public synchronized void closeWga3() throws Wga3Exception
    {
        if (communicationType != COMMUNICATION_Closed)
        {
            commClosePort();
        }
    }



    /**
     * Write data to the USB connection
     * 
     * @param data data to write
     * @throws Wga3Exception USB Port timeout
     * @throws Wga3Exception any USB error
     */
    private void usbWriteFile(byte[] data) throws Wga3Exception
    {
        IntBool retCode;
        UInt32 bytesWritten;

        /* reset event object */
        retCode = new IntBool();
        // The events are manual-reset (CreateEvent with true), so an event stays signalled after
        // an I/O completes. Resetting it before each new operation keeps the wait below from
        // returning at once on the previous completion.
        long lastError = resetEvent.invoke(retCode, hWriteEventObject);
        if (!retCode.getBooleanValue()) {
        	throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbWriteFile.resetEvent W32-Error: "+lastError);
        }
        

        /* write buffer */
        retCode = new IntBool();
        bytesWritten = new UInt32();
        
        PrimitiveArray jni_data = new PrimitiveArray(data);
        // With FILE_FLAG_OVERLAPPED the call normally returns false with ERROR_IO_PENDING and
        // completes in the background. A true return means it finished at once and bytesWritten is
        // already filled.
        lastError = writeFile.invoke(retCode, new Parameter[] { hOutput, new Pointer(jni_data), new UInt32(data.length), new Pointer(bytesWritten), new Pointer(bulkWriteOverlapped) });
        if (!retCode.getBooleanValue()) {
        	if (lastError == ERROR_IO_PENDING) {
        		UInt32 waitResult;
                waitResult = new UInt32();
                /* USB-Timeout = 300ms */
                lastError = waitForSingleObject.invoke(waitResult, new Parameter[] { hWriteEventObject, new UInt32(300) });

                // The write wait is fixed at 300 ms, independent of DEFAULT_TIMEOUT. On timeout or
                // a failed wait, CancelIo drops the pending write on this handle before the
                // exception leaves.
                switch ((int)waitResult.getValue()) {
                case WAIT_OBJECT_0:
                    // Object result
                    IntBool overlappedOk = new IntBool();
                    // bWait is false because the signalled event already says the write is done.
                    // The call only collects the result into bytesWritten.
                    lastError = getOverlappedResult.invoke(overlappedOk, new Parameter[] { hOutput, new Pointer(bulkWriteOverlapped), new Pointer(bytesWritten), new IntBool(false) });
                    if (!overlappedOk.getBooleanValue()) {
                        throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbWriteFile.getOverlappedResult W32-Error: "+lastError);
                    }
                    break;
                case WAIT_TIMEOUT:
                	// Timeout:
                	cancelIo.invoke(null, hOutput);
                	throw new Wga3Exception(Wga3Exception.ERR_SERIAL_TIMEOUT, "USB Port timeout");
                default:
                	cancelIo.invoke(null, hOutput);
                	throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbWriteFile.waitForSingleObject W32-Error: "+lastError);
                }
        	} else if (lastError != 0) {
        		// Any other failure closes the whole connection and resets the status before
        		// throwing. forceCloseWga3 re-enters the lock this thread already holds.
        		forceCloseWga3(false);
        		throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbWriteFile.writeFile W32-Error: "+lastError);
        	}
        }
    }
    
    /**
     * Read one block of data from the USB connection.
     * Returns a byte-array (may be empty).
     * 
     * @param maxBytes max bytes to read
     * @param timeoutMs time to wait for data (ms); a timeout throws a Wga3Exception
     * @return
     */
    private byte[] usbReadFile(int maxBytes, int timeoutMs) throws Wga3Exception
    {
        IntBool retCode;

        // reset event object
        retCode = new IntBool();
        long lastError = resetEvent.invoke(retCode, hReadEventObject);
        if (!retCode.getBooleanValue())
        {
            throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbReadFile.resetEvent W32-Error: "+lastError);
        }

        // read buffer
        retCode = new IntBool();

        // allocate one block
        PrimitiveArray buffer = new PrimitiveArray(new byte[maxBytes]);
        // One read returns at most maxBytes. Callers use 1000 for answers and 100 for messages the
        // box starts.
        UInt32 bytesToRead = new UInt32(maxBytes);
        UInt32 bytesRead = new UInt32(0);

        lastError = readFile.invoke(retCode, new Parameter[]{hInput, new Pointer(buffer), bytesToRead, new Pointer(bytesRead), new Pointer(bulkReadOverlapped)});

        if (!retCode.getBooleanValue())
        {
        	if (lastError == ERROR_IO_PENDING)
            {
        		UInt32 waitResult;
        		// wait for data arrival
	            waitResult = new UInt32();
	            // Waits timeoutMs for data. A timeout cancels the read and throws code 6, so "no
	            // data" never comes back as an empty array from this path.
	            lastError = waitForSingleObject.invoke(waitResult, new Parameter[]{hReadEventObject, new UInt32(timeoutMs)});

	            switch ((int)waitResult.getValue()) {
                    case WAIT_OBJECT_0:
	                    // Object result
	                    IntBool overlappedOk = new IntBool();
	                    lastError = getOverlappedResult.invoke(overlappedOk, new Parameter[]{hInput, new Pointer(bulkReadOverlapped), new Pointer(bytesRead), new IntBool(false)});
	                    if (!overlappedOk.getBooleanValue()) {
	                        throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbReadFile.getOverlappedResult W32-Error: "+lastError);
	                    }
	                    break;
                    case WAIT_TIMEOUT:
	                    // Timeout, kill cmd
	                	cancelIo.invoke(null, hInput);
	                    throw new Wga3Exception(Wga3Exception.ERR_SERIAL_TIMEOUT, "USB Port timeout");
                    default:
                    	cancelIo.invoke(null, hInput);
                    	throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbReadFile.waitForSingleObject W32-Error: "+lastError);
	            }
            } else if (lastError != 0) {
                forceCloseWga3(false);
                throw new Wga3Exception(Wga3Exception.ERR_USB_COMMUNICATION, "usbReadFile.readFile W32-Error: "+lastError);
            }   
       }

        // bytesRead may be below maxBytes. Only the received bytes are copied, so the result
        // length is the actual count.
        int gelesen_int = (int)bytesRead.getValue();
        byte[] tmp = buffer.getBytes();

        byte[] result = new byte[gelesen_int];
        
        // Kopiere in das alloziierte Array
        System.arraycopy(tmp,0,result,0,gelesen_int);

        return result;
    }

    /**
     * Exchange one complete data block with the Wga3, independent of port type.
     *
     * @param command data block to be sent to Wga3
     * @return received data block from Wga3
     * @throws Wga3Exception invalid data in data block
     * @throws Wga3Exception any communication error
     */
    public synchronized ParameterDataBlock communicateWithBox(ParameterDataBlock command) throws Wga3Exception
    {
    	// The request is serialized before the open check, so a bad command block fails even on a
    	// closed port.
    	byte[] request = command.writeToBoxStream();
        byte[] answer = null;
        
        if (debugOn)
        {
            log4("communicateWithBox","================================== PC Request:");
            log4("communicateWithBox",command.createLogData());
        }

        // default covers COMMUNICATION_Closed as well as any unknown value.
        switch (communicationType)
        {
        default:
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_NOT_OPEN, "WGA3 is not open!");

        case COMMUNICATION_Serial:
        	// Serial exchanges run on a separate thread under the 5000 ms watchdog. USB exchanges
        	// are bounded by the 300 ms write wait and the DEFAULT_TIMEOUT read wait.
        	answer = communicateWithBox_Serial_Watchdog(request,SERIAL_COMMUNICATION_WATCHDOG_TIMEOUT);
            break;
            
        case COMMUNICATION_USB:
        	answer = communicateWithBox_USB(request);
            break;
        }

        ParameterDataBlock result = new ParameterDataBlock(0,0);
        result.readFromBoxStream(answer);
        
        if (debugOn)
        {
            log4("communicateWithBox","================================== WGA3 Answer:");
            log4("communicateWithBox",result.createLogData());
        }
        
        return result;
    }

    
    /**
     * Serial part of communicateWithBox, including waiting for answer.
     *
     * @param request
     * @return
     * @throws Wga3Exception
     */
    private byte[] communicateWithBox_Serial(byte[] request) throws Wga3Exception
    {
    	byte[] answer = null;

        try
        {
        	/* send data to the box */
            serial_port.write(request, DEFAULT_TIMEOUT);
            
            // Read the first chunk with information about the result length
            byte[] answerHead = new byte[3];
            for(int n=0;n<3;n++)
            {
                answerHead[n] = (byte) serial_port.read(DEFAULT_TIMEOUT);
            }

            if (answerHead[0] != 2)
            {
    			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Leading STX (chr 2) not found in data block");
            }

            int dataLen = (answerHead[1] & 0x0ff) + 256*(answerHead[2] & 0x0ff);
            if (dataLen < 1)
            {
    			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid value for data length");
            }

            dataLen += 6;

            // read complete block into memory
            answer = new byte[dataLen];
            for(int n=0;n<3;n++)
            {
                answer[n] = answerHead[n];
            }
            
            for(int n=3;n<dataLen;n++)
            {
                answer[n] = (byte) serial_port.read(50);
            }
            
        }
        catch (SerialCommunicationException sce)
        {
            throw new Wga3Exception(Wga3Exception.ERR_SERIAL_COMMUNICATION, "Communication error: "+sce.getLocalizedMessage());
        }
        
        return answer;
    }

        
    /**
     * Do the request+answer record, but in a thread and with a watchdog timeout also.
     *
     * Throws an exception in the case of error.
     *
     * @param request
     * @param timeout
     * @return
     * @throws Wga3Exception
     *
     */
    private byte[] communicateWithBox_Serial_Watchdog(byte[] request,int timeout) throws Wga3Exception
    {
    	CommunicationRunner runner;
    	
    	runner = new CommunicationRunner(request,timeout);
    	
    	runner.performCommunication();
    	
    	// answer is checked before ex, and only when both are null is it treated as a timeout.
    	if (runner.answer != null)
    	{
    		return runner.answer;
    	}
    	else if (runner.ex != null)
    	{ /* sub-thread threw exception */
    		log2("communicateWithBox_Serial_Watchdog","EXCEPTION: "+runner.ex.getLocalizedMessage());
    		throw runner.ex;
    	}
    	else
    	{ /* timout */
    		log2("communicateWithBox_Serial_Watchdog","EXCEPTION: TIMEOUT in serial communication watchdog");
    		throw new Wga3Exception(Wga3Exception.ERR_SERIAL_TIMEOUT,"TIMEOUT in serial communication watchdog");
    	}
    }
    
    
    /**
     * Carries one serial request/answer on its own thread so the caller can give up after a fixed
     * time. A new runner is made per call. After performCommunication, answer set means success,
     * ex set means a port or protocol error, and both null means the thread did not finish in
     * time.
     */
    private class CommunicationRunner implements Runnable
    {
    	public byte[] answer = null;
    	public Wga3Exception ex = null;
 
    	private byte[] request;
    	private int timeout;
    	
    	public CommunicationRunner(byte[] request,int timeout)
    	{
    		answer = null;
        	ex = null;
    		
    		this.request = request;
    		this.timeout = timeout;
    	}
    	
    	public void performCommunication()
    	{
    		// A worker that an earlier timeout left reading the port gets the same time to end.
    		// While it still reads, this exchange times out without touching the port.
    		try
    		{
    			if (serialWorker != null) serialWorker.join(timeout);
    		}
    		catch (InterruptedException iex)
    		{
    		}
    		if (serialWorker != null && serialWorker.isAlive()) return;
    		Thread t = new Thread(this,"WGA3CommunicationWatchdog");
    		serialWorker = t;
    		t.start();

            // thread for Wga3 communcation created - wait for timeout
            try
            {
                // join returns after timeout ms even if the thread is still blocked in a read.
                // Then answer and ex are both null and the caller throws a timeout; the next
                // exchange waits for this thread first. The three header reads alone may take
                // 3 x 2000 = 6000 ms, which is longer than the 5000 ms watchdog.
                t.join(timeout);
            }
            catch (InterruptedException iex)
            { /* timeout */
                answer = null;
                // An interrupt of the waiting thread is reported the same way as a timeout, with
                // code 6.
                ex = new Wga3Exception(Wga3Exception.ERR_SERIAL_TIMEOUT,"TIMEOUT because of InterruptedException");
            }
    	}
    	
    	/**
    	 * Any Wga3Exception, including the STX and length checks, lands in ex. An unchecked
    	 * exception ends the thread with both fields null, and the caller reports that as a
    	 * watchdog timeout.
    	 */
    	public void run()
    	{
        	answer = null;
        	ex = null;
        	
        	try
        	{
        		byte[] ret = null;
        		
                try
                {
                	/* send data to the box */
                    serial_port.write(request, DEFAULT_TIMEOUT);
                    
                    // Read the first chunk with information about the result length
                    byte[] answerHead = new byte[3];
                    for(int n=0;n<3;n++)
                    {
                        answerHead[n] = (byte) serial_port.read(DEFAULT_TIMEOUT);
                    }

                    if (answerHead[0] != 2)
                    {
            			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Leading STX (chr 2) not found in data block");
                    }

                    // The full block is the length field plus 6. Example: 0x05 0x00 gives 11
                    // bytes, of which 3 are already read. The largest field, 0xFFFF, asks for
                    // 65541 bytes.
                    int dataLen = (answerHead[1] & 0x0ff) + 256*(answerHead[2] & 0x0ff);
                    if (dataLen < 1)
                    {
            			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid value for data length");
                    }

                    dataLen += 6;

                    // read complete block into memory
                    byte[] answerFull = new byte[dataLen];
                    for(int n=0;n<3;n++)
                    {
                        answerFull[n] = answerHead[n];
                    }
                    
                    // Body bytes get only 50 ms each, so once the header is in, the rest has to
                    // follow without gaps.
                    for(int n=3;n<dataLen;n++)
                    {
                    	answerFull[n] = (byte) serial_port.read(50);
                    }
                    
                    ret = answerFull;
                }
                catch (SerialCommunicationException sce)
                {
                    throw new Wga3Exception(Wga3Exception.ERR_SERIAL_COMMUNICATION, "Communication error: "+sce.getLocalizedMessage());
                }

        		answer = ret;
        	}
        	catch (Wga3Exception wex)
        	{
                answer = null;
            	ex = wex;
        	}
    	}
    }

    /**
     * USB part of communicateWithBox, including waiting for answer.
     *
     * @param request
     * @return
     * @throws Wga3Exception
     */
    private byte[] communicateWithBox_USB(byte[] request) throws Wga3Exception
    {
    	byte[] answer = null;
    	
    	usbWriteFile(request);
        answer = usbReadFile(1000, DEFAULT_TIMEOUT);

        // The size check comes first so that bytes 1 and 2 exist before the length is read.
        if (answer.length < 3)
		{
			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid data length");
		}
		if (answer[0] != 2)
		{
			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Leading STX (chr 2) not found in data block");
		}

		// Bytes 1 and 2 hold the length, low byte first, and the whole block is that value plus 6.
		// Example: 0x10 0x01 gives 16 + 256 = 272, so the block must be exactly 278 bytes.
		int dataLen = (answer[1] & 0x0ff) + 256*(answer[2] & 0x0ff);

		if (dataLen < 1)
		{
			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid value for data length");
		}

		dataLen += 6;

		// One read returns at most 1000 bytes, so a block passes here only if it arrived complete
		// in a single read. That limits the length field to 994.
		if (answer.length != dataLen)
		{
            throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid data length");
		}

    	return answer;
    }
    
    
    
    
    /**
     * Read all available bytes (in serial port)
     *
     * @return
     */
    protected synchronized byte[] readAvailableBytes(int timeout) throws Wga3Exception
    {
        switch (communicationType)
        {
        default:
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_NOT_OPEN,"WGA3 is not open!");

        case COMMUNICATION_Serial:
            try
            {
                return serial_port.read(1000,timeout);
            }
            catch (SerialCommunicationException sce)
            {
                throw new Wga3Exception(Wga3Exception.ERR_SERIAL_COMMUNICATION, "Communication error: "+sce.getLocalizedMessage());
            }

        case COMMUNICATION_USB:
            // Reads at most 1000 bytes and waits up to timeout ms. A timeout throws instead of
            // returning an empty array.
            return usbReadFile(1000, timeout);
        }
    }

    /**
     * Receive data block or ASCII command from Wga3.
     * We recognise the communications port type and read data from it. The method checks that the
     * first byte of data is STX, which can appear only in the binary data block. If so, it
     * receives the complete data block, otherwise it reads until CR-LF-combination and returns only
     * what is received. Errors are reported by throwing Wga3Exception.
     * Check instances to recognize the received data type.
     * STX = 2
     *
     * @return ParameterDataBlock in case of binary data or String in case of ASCII data
     * @throws Wga3Exception invalid data in data block
     * @throws Wga3Exception any communication error
     */
    public synchronized Object receiveFromBox() throws Wga3Exception
    {
        Object result;  


        switch (communicationType)
        {
        default:
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_NOT_OPEN, "WGA3 is not open!");

        case COMMUNICATION_Serial:
            result = receiveFromBox_Serial();
            break;

        case COMMUNICATION_USB:
            result = receiveFromBox_USB();
            break;
        }

        // A byte[] means a binary block was received; otherwise it is the ASCII line as a String.
        if (result instanceof byte[])
        {
            ParameterDataBlock pdb = new ParameterDataBlock(0,0);
            pdb.readFromBoxStream((byte[]) result);
            
            if (debugOn)
            {
                log4("receiveFromBox","====================================== WGA3 Request:");
                log4("receiveFromBox",pdb.createLogData());
            }
            
            result = pdb;
        }
        else
        {
            if (debugOn)
            {
                log4("receiveFromBox","====================================== WGA3 Request:");
                log4("receiveFromBox",(String)result);
            }
        }

        return result;
    }

    /**
     * Serial part of receiveFromBox. See other receiveFromBox-methods for information.
     *
     * @return
     * @throws Wga3Exception
     */
    private Object receiveFromBox_Serial() throws Wga3Exception
    {
    	byte[] request = null;
    	String requestAscii = null;

    	/* read data from the serial port */
        try
        {
            // The first byte decides the format: STX (2) starts a binary block, anything else
            // starts an ASCII line. Only this byte waits DEFAULT_TIMEOUT; later bytes get 100 ms
            // (header) or 50 ms each.
            char firstByte = (char) (byte) serial_port.read(DEFAULT_TIMEOUT);
            if (firstByte == 2)
            {
                // This is a binary data block: Read the first chunk with information about the result length
                byte[] requestHead = new byte[3];
                requestHead[0] = (byte) firstByte;
                for(int n=1;n<3;n++)
                {
                    requestHead[n] = (byte) serial_port.read(100);
                }

                if (requestHead[0] != 2)
                {
        			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Leading STX (chr 2) not found in data block");
                }

                // This is the same length rule as for answers: block size is the field plus 6, and
                // a zero field is rejected.
                int dataLen = (requestHead[1] & 0x0ff) + 256*(requestHead[2] & 0x0ff);
                if (dataLen < 1)
                {
        			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid value for data length");
                }

                dataLen += 6;

                // read complete block into memory
                request = new byte[dataLen];
                for(int n=0;n<3;n++)
                {
                    request[n] = requestHead[n];
                }
                for(int n=3;n<dataLen;n++)
                {
                    request[n] = (byte) serial_port.read(50);
                }
            }
            else
            {
                // This is an ASCII command: Read until CR-LF combination is received
                StringBuffer sb = new StringBuffer();
               
                // Store first char
                sb.append(firstByte);
                
                int lfCount =0;
                // Ends after any two CR or LF characters, adjacent or not, and these are not
                // stored. "AB\r\n" gives "AB", and so does "A\rB\n".
                do
                {
                    char c = (char) serial_port.read(50);
                    if (c == '\n' || c == '\r')
                    {
                    	lfCount++;
                    }
                    else
                    {
                        sb.append(c);
                    }
                } while (lfCount < 2);
                
                requestAscii = new String(sb);
            }
        }
        catch (SerialCommunicationException sce)
        {
            throw new Wga3Exception(Wga3Exception.ERR_SERIAL_COMMUNICATION, "Communication error: "+sce.getLocalizedMessage());
        }
        
        if (request != null)
        {
        	return request;
        }
        else
        {
        	return requestAscii;
        }
    }


    /**
     * USB part of receiveFromBox.
     * See other receiveFromBox for more mformation.
     *
     * @return
     * @throws Wga3Exception
     */
    private Object receiveFromBox_USB() throws Wga3Exception
    {
    	byte[] request = null;
    	String requestAscii = null;
    	
		request = usbReadFile(100, 2000);

        // Fewer than 3 bytes is rejected before the type check, so a short ASCII line such as
        // "A\n" fails as well.
        if (request.length < 3)
		{
			throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid data length");
		}
		if (request[0] != 2)
		{
	        // This is not STX -> it's an ASCII command
			StringBuffer sb = new StringBuffer();
			// The ASCII line ends at the first CR or LF, and anything after it in the same read is
			// dropped.
			for(int n=0;n<request.length;n++)
			{
				if ((request[n] == 13)||(request[n] == 10))
				{
					break;
				}
				else
				{
					sb.append((char)request[n]);
				}
			}

			request = null;
			requestAscii = new String(sb);
		}
		else
		{
			// This is a normal binary communication
			
			int dataLen = (request[1] & 0x0ff) + 256*(request[2] & 0x0ff);

			if (dataLen < 1)
			{
				throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid value for data length");
			}

			dataLen += 6;

			// This is the same single-read rule with a 100-byte read, so the length field is at
			// most 94. A longer block, or two blocks in one read, fails here.
			if (request.length != dataLen)
			{
	            throw new Wga3Exception(Wga3Exception.ERR_DATA_NOT_CONSISTENT, "Invalid data length");
			}
		}
		
        if (request != null)
        {
        	return request;
        }
        else
        {
        	return requestAscii;
        }
    }


    /**
     * Send data block to Wga3, independent of port type.
     *
     * @param data data block to be sent to Wga3
     * @throws Wga3Exception
     */
    public synchronized void sendToBox(ParameterDataBlock data) throws Wga3Exception
    {
    	byte[] answer = data.writeToBoxStream();

        if (debugOn)
        {
            log4("receiveFromBox","====================================== PC Answer:");
            log4("receiveFromBox",data.createLogData());
        }

        switch (communicationType)
        {
        default:
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_NOT_OPEN, "WGA3 is not open!");

        case COMMUNICATION_Serial:
        	sendToBox_Serial(answer);
            break;

        case COMMUNICATION_USB:
        	sendToBox_USB(answer);
            break;
        }
    }

    /**
     * Send an ASCII line (terminated with CR-LF) to Wga3, independent of port type.
     *
     * @param data text to be sent to Wga3
     * @throws Wga3Exception
     */
    public synchronized void sendToBox(String data) throws Wga3Exception
    {
        if (debugOn)
        {
            log4("sendToBox","====================================== PC Answer (ASCII):");
            log4("sendToBox",data);
        }
        
        // Every ASCII line gets CR-LF appended. getBytes() encodes with the platform default
        // charset.
        data += '\r';
        data += '\n';

        switch (communicationType)
        {
        default:
            throw new Wga3Exception(Wga3Exception.ERR_WGA3_IS_NOT_OPEN, "WGA3 is not open!");

        case COMMUNICATION_Serial:
        	sendToBox_Serial(data.getBytes());
            break;

        case COMMUNICATION_USB:
        	sendToBox_USB(data.getBytes());
            break;
        }
    }

    /**
     * Serial part of sendToBox.
     * See other sendToBox method for more information.
     *
     * @param data
     * @throws Wga3Exception
     */
    private void sendToBox_Serial(byte[] data) throws Wga3Exception
    {
        /* send result to the box */
        try
        {
            serial_port.write(data, DEFAULT_TIMEOUT);
        }
        catch (SerialCommunicationException sce)
        {
            throw new Wga3Exception(Wga3Exception.ERR_SERIAL_COMMUNICATION, "Communication error: "+sce.getLocalizedMessage());
        }
    }

    /**
     * USB part of sendToBox.
     * See other sendToBox for more information.
     *
     * @param data
     * @throws Wga3Exception
     */
    private void sendToBox_USB(byte[] data) throws Wga3Exception
    {
		usbWriteFile(data);
    }

    /**
     * With no provider, messages go to standard output.
     */
    private void log2(String function,String message)
    {
    	if (log_provider != null)
    	{
    		log_provider.wga3_logging(getClass().getSimpleName(),function,2,message);
    	}
    	else
    	{
    		System.out.println("Log.....: " + getClass().getSimpleName() + "." + function + ": " + message);
    	}
    }

    private void log4(String function,String message)
    {
       	if (log_provider != null)
    	{
    		log_provider.wga3_logging(getClass().getSimpleName(),function,2,message);
    	}
    	else
    	{
    		System.out.println("Log....." + System.currentTimeMillis() + ": " + getClass().getSimpleName() + "." + function + ": " + message);
    	}
    }
}
