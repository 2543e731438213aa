package wow.communication;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DeviceClass;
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
 * Serial driver over a Bluetooth stream connection, holding one connection at a time. openComPort
 * must succeed before write, read, available or closeComPort, because until then scon and the
 * streams are null.
 */
public class BluetoothCommunicationDriver implements SerialCommunicationDriver {
    StreamConnection scon;
    private OutputStream os = null;
    private InputStream  is = null;
    
   /**
    * Shutdown hook to make sure the Bluetooth port is closed
    */
   private Thread shutdown_hook = new Thread() {
        @Override
        public void run() {
            // Runs at JVM exit only while a port is open. Errors are swallowed because nothing can
            // handle them during shutdown.
            try {
                System.out.println("....invoking Bluetooth shoutdown hook.");
                closeComPort();
            } catch (Throwable t) {
                ;
            }
        }
   };

   /**
    * deletes all abt* directories in the temp directory
    * and checks whether a local Bluetooth device is available
    */
   public static boolean init() {
       try {
           String sysName = System.getProperty("os.name");
           String tmppath = System.getProperty("java.io.tmpdir");
           // On Windows CE, java.io.tmpdir can be unset or end in "null", so \Temp is used
           // instead.
           if(sysName.toLowerCase().indexOf("windows") != -1 
              && sysName.toLowerCase().indexOf("ce") != -1) {
               if( tmppath == null || tmppath.endsWith("null"))
                   tmppath = File.separator + "Temp";
           }
           File tmp = new File(tmppath);
           if (tmp.exists()) {
               // listFiles returns null when the path cannot be listed. The exception that follows
               // is caught, and cleanup stops without failing init.
               File[] dirs = tmp.listFiles(new FilenameFilter() {
                   @Override
                   public boolean accept(File dir, String name) {return name.startsWith("abt");}
               });
               try {
                   for (int i = 0; i < dirs.length; i++) {
                       File[] delFiles = dirs[i].listFiles();
                       // Only entries directly inside each abt directory are deleted. If one of
                       // them is a non-empty directory, the parent stays, because File.delete just
                       // returns false.
                       for (int j = 0; j < delFiles.length; j++) {
                           delFiles[j].delete();
                       }
                       dirs[i].delete();
                   }
               } catch (Exception _e1) {
               }            
           }
           
       } catch (Exception _e) {
       }
       
       try {
           // Throws when no Bluetooth stack or adapter is present. Catching Throwable also turns
           // linkage errors from a missing stack library into false.
           LocalDevice.getLocalDevice();
           return true;
       } catch (Throwable t) {
           t.printStackTrace();
           return false;
       }
   }
   
   /**
    *
    *  Open the given port
    *
    *  @param port
    *  @param parity
    *  @param data_bits
    *  @param stop_bits
    *  @param flow_control
    *  @param timeout
    *  @exception SerialCommunicationException
    */
    @Override
    public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException {
        try {
            scon = (StreamConnection)Connector.open(port.getPortData()[0]);

            //register shutdown hook            
            try {
                // Adding the same hook twice throws IllegalArgumentException. Ignoring it lets a
                // second open without a close go through.
                Runtime.getRuntime().addShutdownHook(shutdown_hook);
            } catch (Throwable t) {
                ;
            }
            
            is = scon.openInputStream();
            os = scon.openOutputStream();
            
        }catch (Exception ex) {
            // Any failure here, including a null or malformed URL, is reported as 80001.
            throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "BT device not found: "+ex.getMessage());
        }
    }

    /**
    *  Close the current port
    *
    *  @exception SerialCommunicationException
    */
    @Override
    public void closeComPort() throws SerialCommunicationException {

        try {
            // Removing the hook first stops it running again after an explicit close. During
            // shutdown removal throws IllegalStateException, which is ignored so the call from the
            // hook itself still closes the port.
            Runtime.getRuntime().removeShutdownHook(shutdown_hook);
        } catch (Throwable t) {
            ;
        }
        
        try {
            // BlueCove keeps the link until the connection and both its streams are closed. If no
            // port was ever opened, the streams are null and this fails as 80002.
            is.close();
            os.close();
            scon.close();
        } catch (Exception ex) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "BT device can not bo closed: "+ex.getMessage());
        }
    }

    /**
    *  Write a sequence of bytes to the port,
    *  flushing unless the property btdriver.disableFlush is "true"
    *
    *  @param data
    *  @param timeout
    *  @exception SerialCommunicationException
    */
    @Override
    public void write(byte[] data, int timeout) throws SerialCommunicationException {
        try {
            os.write(data);
            // Flushing is skipped only when the property is exactly "true".
            if(!"true".equals(System.getProperty("btdriver.disableFlush", "false"))) {
                os.flush();
            }
        } catch(IOException ex) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "Unable to write bytes: " + ex.getClass().getName()+ " " +ex.getMessage());
        }
    }

    /**
    *  Check whether bytes are available at the port
    *
    *  @param timeout
    *  @return
    *  @exception SerialCommunicationException
    */
    @Override
    public boolean available(int timeout) throws SerialCommunicationException {
        try {
            // Returns at once without blocking; timeout is not used.
            if (is.available()>0) {
                return true;
            }
        }catch(IOException ex) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "Data Available: " + ex.getClass().getName()+ " " +ex.getMessage());
        }
        return false;
    }

    /**
    *  Read one byte from the port
    *  or return -1 at end of stream
    *
    *  @param timeout
    *  @return
    *  @exception SerialCommunicationException
    */
    @Override
    public int read(int timeout) throws SerialCommunicationException {
        try {
            // Blocks until a byte arrives; timeout is not used. Returns 0 to 255, or -1 at end of
            // stream.
            int b = is.read();
            return b;
        } catch(Exception ex) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + ex.getClass().getName()+ " " +ex.getMessage());
        }
    }

    /**
    *  Read up to the specified number of bytes from the port
    *
    *  @param maxBytes
    *  @param maxTime
    *  @return
    *  @exception SerialCommunicationException
    */
    @Override
    public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException {
        try {
            byte[] bs = new byte[maxBytes];
            // The array holds the bytes read, none at the end of the stream. maxTime is not used.
            int n = is.read(bs, 0, maxBytes);
            return Arrays.copyOf(bs, Math.max(n, 0));
        } catch(Exception ex) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + ex.getClass().getName()+ " " +ex.getMessage());
        }
    }

    //serial port enumeration
    //-----------------------
    private Vector devices = new Vector();
    private volatile boolean inquiryComplete = false;
    private volatile int     inquiryResult = 0;
    
    @Override
    public SerialPortInfo[] enumSerialPorts(int port_type) throws SerialCommunicationException {
        try {
            System.out.println("BT inquiry start");
            devices = new Vector();
            inquiryComplete = false;
            // startInquiry returns false if no inquiry could start. The wait loop is then skipped
            // and inquiryResult keeps its earlier value.
            boolean inquiryStarted = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, new DiscoveryListener() {

                public void deviceDiscovered(RemoteDevice device, DeviceClass device_class) {
                    try { System.out.println("BT device discovered: "+device.getBluetoothAddress()+" "+device.getFriendlyName(false)); } catch (IOException e) {}
                    devices.addElement(device);
                }
                
                public void inquiryCompleted(int discType) {
                    // Called on the stack's thread. This flag is what releases the polling loop
                    // below.
                    inquiryComplete = true;
                    inquiryResult = discType;
                }
                
                public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
                }
                
                public void serviceSearchCompleted(int transID, int respCode) {
                }
            });
            System.out.println("BT inquiry result: "+inquiryStarted);
            
            //wait for inquiryComplete
            while (!inquiryComplete && inquiryStarted) {
                try {
                    Thread.sleep(250);
                } catch (Exception _e) {                    
                }
            }

            System.out.println("BT inquiry complete: "+inquiryResult);            
            
            // Rethrown so that an inquiry error is reported as 80005 by the catch below.
            if (inquiryResult==DiscoveryListener.INQUIRY_ERROR)
                throw new BluetoothStateException("Inquiry error. BT stack not turned on.");
            
        } catch (BluetoothStateException bse) {
            bse.printStackTrace();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Error getting BT device names: " + bse.getMessage());
        }

        // getFriendlyName(true) asks the remote device for its name and can throw IOException. A
        // device that does not answer is listed under its address.
        try {
            SerialPortInfo[] ports = new SerialPortInfo[devices.size()];
            for (int i=0; i<devices.size(); i++) {
                // Every URL uses RFCOMM channel 1, without authentication or encryption. Port type
                // 8 marks a Bluetooth port.
                RemoteDevice device = (RemoteDevice)devices.elementAt(i);
                String name;
                try {
                    name = device.getFriendlyName(true);
                } catch (IOException e) {
                    name = device.getBluetoothAddress();
                }
                
                //8: Bluetooth port
                ports[i] = new SerialPortInfo(8
                                              , name
                                              , 0
                                              , new String[]{"btspp://"+device.getBluetoothAddress()+":1;authenticate=false;master=false;encrypt=false"}
                                              , this.getClass());
            }
            return ports;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return new SerialPortInfo[0];
    }
}
