/*
 * Bluetooth serial driver. init clears temp directories whose names start with "abt" and reports
 * whether the local Bluetooth device can be obtained. enumSerialPorts runs a device inquiry, waits
 * for its completion callback, and turns each found device into a SerialPortInfo whose first
 * port-data string is a btspp URL. openComPort opens that URL as a StreamConnection and keeps its
 * input and output streams, which write, available, both read methods and closeComPort then use.
 * The streams are null until openComPort succeeds, so it must be called first. The devices vector
 * and the two volatile inquiry fields are shared between enumSerialPorts and the discovery
 * listener's callbacks.
 */
package wow.mobile.comm;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

/**
 * The Class BluetoothCommunicationDriver is a serial communication driver
 * over Bluetooth connections.
 */
public class BluetoothCommunicationDriver implements SerialCommunicationDriver {

	// a connection with output and input buffer for communication
	StreamConnection scon;

	// bytes to write
	private OutputStream os = null;
	// read data
	private InputStream is = null;

    /**
     * Removes leftover "abt" directories from the temp directory and checks the BT stack.
     *
     * @return true, if successful
     */
    public static boolean init(){
        // Any exception in the cleanup, including one from a null os.name, is swallowed here so
        // the Bluetooth check below still runs.
        try{
            String sysName = System.getProperty("os.name");
            String tmppath = System.getProperty("java.io.tmpdir");
            // On Windows CE (os.name contains both "windows" and "ce", in any case) an unset
            // tmpdir, or one ending in "null", falls back to a Temp directory under the root, such
            // as "\Temp".
            if((sysName.toLowerCase().indexOf("windows") != -1) && (sysName.toLowerCase().indexOf("ce") != -1)){
                if(tmppath == null || tmppath.endsWith("null")){
                    tmppath = File.separator+"Temp";
                }
            }
            File tmp = new File(tmppath);
            if(tmp.exists()){
                // find the "abt" directories
                File[] dirs = tmp.listFiles(new FilenameFilter(){
                    public boolean accept(File dir, String name){
                        return name.startsWith("abt");
                    }
                });
                // listFiles returns null for an unreadable directory, and the resulting
                // NullPointerException lands in this catch, which ends the remaining deletions.
                try{
                    //delete all files in each of the directories, then the directory itself
                    for(int i=0; i<dirs.length; i++){
                        // Files are removed before their directory because File.delete only
                        // removes an empty directory; delete results are not checked.
                        File[] delFiles = dirs[i].listFiles();
                        for(int j=0; j<delFiles.length; j++){
                            delFiles[j].delete();
                        }
                        dirs[i].delete();
                    }
                }catch(Exception x){/*ignore*/}
            }
        }catch(Exception x){/*ignore*/}
        // now check BT stack
        try{
            // getLocalDevice throws when the stack cannot be used, and any Throwable here makes
            // init return false.
            LocalDevice.getLocalDevice();
            return true;
        }catch(Throwable t){
            t.printStackTrace();
            return false;
        }
    }

    /**
     * port.getPortData()[0] must be a connection URL; for ports from enumSerialPorts it is the
     * btspp URL built there. A failure to open the connection or either stream becomes
     * ERR_OPENING_COM_PORT carrying the cause's message.
     */
    public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException {
        try{
            scon = (StreamConnection) Connector
                    .open(port.getPortData()[0]);
            is = scon.openInputStream();
            os = scon.openOutputStream();

        }catch (Exception e) {
            e.printStackTrace();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "BT device not found: "
            + e.getMessage());
        }
    }

    /**
     * Closes input, output, then the connection; the first failure skips the later closes and is
     * rethrown as ERR_CLOSING_COM_PORT.
     */
    public void closeComPort() throws SerialCommunicationException {
        try {
            is.close();
            os.close();
            scon.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "BT device can not bo closed: "
            + e.getMessage());
        }
    }

    public void write(byte[] data, int timeout) throws SerialCommunicationException {
        try {
            os.write(data);
            // The flush runs unless the system property btdriver.disableFlush is exactly "true";
            // any other value, or no value, keeps flushing after each write.
            if(!"true".equals(System.getProperty("btdriver.disableFlush", "false")))
                os.flush();
        } catch (IOException ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "Unable to write bytes: " + description);
        }
    }    

    /**
     * Answers only whether bytes can be read now without blocking; it never waits for data.
     */
    public boolean available(int timeout) throws SerialCommunicationException {
        try{
            if(is.available() > 0)
                return true;
            else
                return false;
        }catch(IOException ex){
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "Data Available: " + description);
        }
    }
    
    public int read(int timeout) throws SerialCommunicationException{
        try {
            // Returns one byte as 0 to 255, or -1 at end of stream, blocking until either happens.
            return is.read();
        } catch (Exception ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + description);
        }
    }

    public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException{
        try{
            byte[] buffer = new byte[maxBytes];

                // A single read, which may return fewer than maxBytes bytes.
                int n = is.read(buffer, 0, maxBytes);

            // The buffer is trimmed to what was read: with maxBytes 16 and n 5 the result holds 5
            // bytes, and n of -1 at end of stream gives an empty array.
            return Arrays.copyOf(buffer, Math.max(n, 0));
        } catch (Exception ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + description);
        }
    }

    /**
     * Filled by deviceDiscovered callbacks during an inquiry and read once the inquiry has
     * completed.
     */
    private Vector devices = new Vector();
    /**
     * volatile so the polling loop in enumSerialPorts sees the write made from the listener
     * callback.
     */
    private volatile boolean inquiryComplete = false;
    /**
     * Holds the discType passed to inquiryCompleted; it is compared with INQUIRY_ERROR after the
     * wait.
     */
    private volatile int inquiryResult = 0;

    /**
     * Enumerates available "Serial ports".
     *
     * @param port_type the port_type
     * @return the serial port info[]
     * @throws SerialCommunicationException the Serial communication exception
     * @see wow.basic.communication.SerialCommunicationDriver#enumSerialPorts(int)
     */
    public SerialPortInfo[] enumSerialPorts(int port_type)
    throws SerialCommunicationException {
        try{
            System.out.println("BT inquiry start");
            // run device discovery
            devices = new Vector();
            inquiryComplete = false;
            // GIAC is the general inquiry access code, which finds devices in general discoverable
            // mode; startInquiry returns false when no inquiry was started.
            boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, new DiscoveryListener(){

                // add the discovered device to the list
                public void deviceDiscovered(RemoteDevice device, DeviceClass device_class){
                    // getFriendlyName(false) may use a cached name instead of asking the device; a
                    // failure only loses this log line.
                    try { System.out.println("BT device discovered: " + device.getBluetoothAddress()+" "+device.getFriendlyName(false)); } catch (IOException e) {}
                    devices.addElement(device);
                }

                // signal complete
                public void inquiryCompleted(int discType){
                    inquiryComplete = true;
                    inquiryResult = discType;
                }

                public void servicesDiscovered(int transId, ServiceRecord[] serviceRecords){
                    // not used
                }

                public void serviceSearchCompleted(int transId, int respCode){
                    // not used
                }
            });

            System.out.println("BT inquiry result: " + started);

            // wait for inquiry to finish
            while(!inquiryComplete && started){
                // wait a bit
                try{
                    Thread.sleep(250L);
                }catch(Exception x){/*ignore*/}
            }

            System.out.println("BT inquiry complete: " + inquiryResult);

            // This exception is caught just below and wrapped as ERR_READING_COM_PORT, like a
            // failure to start the inquiry.
            if(inquiryResult == DiscoveryListener.INQUIRY_ERROR){
                // BT problems
                throw new BluetoothStateException("Inquiry error. BT stack not turned on.");
            }
        }catch(BluetoothStateException e1){
            e1.printStackTrace();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Error getting BT device names: " + e1.getMessage());
        }

        // convert discovered devices to serial port info
        try{
            // get device friendly names
            SerialPortInfo ports[] = new SerialPortInfo[devices.size()];
            for(int i = 0; i < devices.size(); i++){
                RemoteDevice device = (RemoteDevice) devices.elementAt(i);
                // Port type 8 marks Bluetooth entries. A device that does not answer the
                // friendly-name query is listed under its address.
                String name;
                try{
                    // Passing true forces a fresh name request to the remote device.
                    name = device.getFriendlyName(true);
                }catch(IOException e){
                    name = device.getBluetoothAddress();
                }
                // The URL asks for channel 1 with authentication, master role and encryption all
                // turned off.
                ports[i] = new SerialPortInfo(8, name, 0, new String[]{
                    "btspp://" + device.getBluetoothAddress() + ":1;authenticate=false;master=false;encrypt=false"
                },this.getClass());
            }

            // return data
            return ports;
        }catch(Exception ex){
            // Any failure while building the list is logged, and the caller gets an empty array
            // rather than a partial one.
            ex.printStackTrace();
        }

        return new SerialPortInfo[0];
    }

}
