/*
 * RS-232 driver built on the javax.comm API. init loads the native jscpcomm library, and
 * enumSerialPorts lists every port identifier of serial type. openComPort looks up the named port,
 * opens it, then calls setComPortParams, which maps the caller's integer codes to SerialPort
 * settings and fetches the port's streams. write, available, both read methods and closeComPort
 * use those streams and the port, which stay null until openComPort has completed, so it must be
 * called first.
 */
package wow.mobile.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.mobile.logic.basic.Tools;

/**
 * The Class PPCSerialCommunicationDriver is a serial communication driver
 * over standard RS 232 COM ports.
 */
public class PPCSerialCommunicationDriver implements SerialCommunicationDriver {

    /**
     * The port held by this driver from a successful openComPort until closeComPort.
     */
    private SerialPort sPort = null;

    private CommPortIdentifier portId = null;

    // bytes to write
    private OutputStream os = null;
    // read data
    private InputStream is = null;

    /**
     * Loads the native serial communication library.
     *
     * @return true, if successful
     */
    public static boolean init() {
        // Any Throwable, such as UnsatisfiedLinkError when the library cannot be found, makes init
        // return false.
        try {
            // for serial communication
            System.loadLibrary("jscpcomm");
            return true;
        } catch(Throwable t) {
            t.printStackTrace();

            return false;
        }
    }

    public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException {
        try {
            // Lookup by name; an unknown name becomes ERR_OPENING_COM_PORT with the port name in
            // the message.
            portId = CommPortIdentifier.getPortIdentifier(port.getPortName());
        } catch (NoSuchPortException e) {
            throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "Open COM Port - NoSuchPortException " + port.getPortName());
        }

        // Now that we have the identifier we can try to open it
        try {
            // "CarInterface" is the owner name registered for the port; timeout is how many
            // milliseconds open waits for another owner to release it before PortInUseException.
            sPort = (SerialPort) portId.open("CarInterface", timeout);
        } catch (PortInUseException e) {
            String description = e.getClass().getName() + " " + e.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "Open COM Port - PortInUseException: " + description);
        }
        // The baud rate comes from the port info, all other settings from the arguments.
        setComPortParams(port.getBaudRate(), parity, data_bits, stop_bits, flow_control);
    }

    private void setComPortParams(int baud_rate, int parity, int data_bits, int stop_bits, int flow_control) throws SerialCommunicationException {

        int _parity = SerialPort.PARITY_NONE;
        // Parity code 2 gives even and 3 odd; 1 or any other code gives no parity.
        if (parity == 2) _parity = SerialPort.PARITY_EVEN;
        else if (parity == 3) _parity = SerialPort.PARITY_ODD;
        else if (parity == 1) _parity = SerialPort.PARITY_NONE;

        int _stop_bits = 0;
        // Stop-bit code 3 means one and a half stop bits; codes other than 1, 2 and 3 leave the
        // value at 0.
        if (stop_bits == 1) _stop_bits = SerialPort.STOPBITS_1;
        else if (stop_bits == 3) _stop_bits = SerialPort.STOPBITS_1_5;
        else if (stop_bits == 2) _stop_bits = SerialPort.STOPBITS_2;

        int _data_bits = 0;
        // Data bits 5 to 8 map one to one; any other count leaves the value at 0.
        if (data_bits == 5) _data_bits = SerialPort.DATABITS_5;
        else if (data_bits == 6) _data_bits = SerialPort.DATABITS_6;
        else if (data_bits == 7) _data_bits = SerialPort.DATABITS_7;
        else if (data_bits == 8) _data_bits = SerialPort.DATABITS_8;

        int _flow_control = SerialPort.FLOWCONTROL_NONE;
        // 1 turns on RTS/CTS and 2 turns on XON/XOFF, each for both directions; any other code
        // means no flow control.
        if (flow_control == 0) _flow_control = SerialPort.FLOWCONTROL_NONE;
        else if (flow_control == 1) _flow_control = SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
        else if (flow_control == 2) _flow_control = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;

        try {
            sPort.setSerialPortParams(baud_rate, _data_bits, _stop_bits, _parity);
            sPort.setFlowControlMode(_flow_control);
            // fixed receive timeout; failures are ignored
            try {
                // Bounds how long reads wait for data to 5000 ms; if the port cannot do this,
                // reads keep their default behaviour.
                sPort.enableReceiveTimeout(5000);
            } catch(Exception e) {
            }
            os = sPort.getOutputStream();
            is = sPort.getInputStream();
        } catch (Exception e) {
            // On any failure the port is closed so it is not left held open, and the error becomes
            // ERR_OPENING_COM_PORT.
            try {
                sPort.close();
            } catch(Exception ex) {}
            String description = e.getClass().getName() + " " + e.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "Open COM Port: " + description);
        }
    }

    /**
     * Closes output, input, then the port; the first failure skips the later closes and is
     * rethrown as ERR_CLOSING_COM_PORT.
     */
    public void closeComPort() throws SerialCommunicationException {
        try {
            os.close();
            is.close();
            sPort.close();
        } catch (Exception ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "Close Error: " + description);
        }
    }

    public void write(byte[] data, int timeout) throws SerialCommunicationException {
        try {
            // No flush follows, unlike the Bluetooth driver's write.
            os.write(data);

        } catch (IOException ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "Unable to write bytes: " + description);
        }
    }

    public boolean available(int timeout) throws SerialCommunicationException {
        try{
            if(is.available() > 0){
                return true;
            }
            return false;
        }catch(IOException ex){
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "Data Available: " + description);
        }
    }
    
    public int read(int timeout) throws SerialCommunicationException{
        try {
                // Returns one byte as 0 to 255, or -1; how long it waits depends on the 5000 ms
                // receive timeout set when the port was opened.
                return is.read();             
        } catch (Exception ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + description);
        }
    }

    public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException{
        try{
            byte[] buffer = new byte[maxBytes];

                // A single read, which may return fewer bytes than requested, for example 3 of 64
                // when the timeout ends the wait.
                int n = is.read(buffer, 0, maxBytes);

            // Trimmed to n bytes; an n of -1 gives an empty array.
            return Arrays.copyOf(buffer, Math.max(n, 0));
        } catch (Exception ex) {
            String description = ex.getClass().getName() + " " + ex.getMessage();
            throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error: " + description);
        }
    }

    /**
     * Enumerates available COM ports.
     *
     * @param port_type the port_type
     * @return the serial port info[]
     * @throws SerialCommunicationException the Serial communication exception
     * @see wow.basic.communication.SerialCommunicationDriver#enumSerialPorts(int)
     */
    public SerialPortInfo[] enumSerialPorts(int port_type) throws SerialCommunicationException {
        Vector ports = new Vector();
        CommPortIdentifier comPort;

        Enumeration portIds = CommPortIdentifier.getPortIdentifiers();
        while(portIds.hasMoreElements()) {
            comPort = (CommPortIdentifier)portIds.nextElement();
            // Ports of any type other than serial are left out.
            if (comPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                ports.addElement(new SerialPortInfo(2, comPort.getName(), null,this.getClass()));
            }
        }
        return (SerialPortInfo[])Tools.vectorToArray(SerialPortInfo.class, ports);
    }

}
