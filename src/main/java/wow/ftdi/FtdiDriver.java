/*
 * Finds FTDI devices among the serial ports jSerialComm lists, opens one by its port description,
 * then sets it up, reads from it and writes to it. createDeviceInfoList refreshes the device list
 * that getDeviceInfoList and open_ProductDescription use. open_ProductDescription sets the single
 * open port, and every other call reaches that port through openDevice, which throws until a port
 * is open. close clears the port so another device can be opened. Failures come back as
 * FtdiException messages that start with an FTDI status name, and failures while listing ports
 * come back as WinException.
 */
package wow.ftdi;

import java.util.ArrayList;
import java.util.List;

import com.fazecast.jSerialComm.SerialPort;

import wow.win32tools.WinException;

/**
 * Zugriff auf FTDI-Geraete (Hersteller-ID 0x0403); die Port-Arbeit macht jSerialComm. Die Codes
 * fuer Flusskontrolle, Stoppbits und Paritaet sind die des FTDI-Treibers.
 */
public class FtdiDriver {
	private static final int FTDI_VENDOR_ID = 0x0403;

	/**
	 * Snapshot from the last enumeration. It is replaced as a whole, so the indices
	 * getDeviceInfoList uses refer to that snapshot.
	 */
	private List<SerialPort> devices = new ArrayList<SerialPort>();
	private SerialPort port = null;
	/**
	 * Kept only so that write's timeout message can show it.
	 */
	private int writeTimeout = 0;

	private SerialPort openDevice() throws FtdiException {
		if (port == null)
			throw new FtdiException("FT_INVALID_HANDLE: device not open");
		return port;
	}

	/**
	 * Sucht die angeschlossenen Geraete und liefert ihre Anzahl.
	 */
	public int createDeviceInfoList() throws WinException, FtdiException {
		List<SerialPort> found = new ArrayList<SerialPort>();
		try {
			for (SerialPort p : SerialPort.getCommPorts())
				if (p.getVendorID() == FTDI_VENDOR_ID)
					found.add(p);
		} catch (Throwable t) {
			// Catching Throwable turns Errors as well as exceptions into WinException.
			throw new WinException("createDeviceInfoList: " + t, t);
		}
		// The list is swapped in only after the whole scan has succeeded, so a failed scan keeps
		// the previous list.
		devices = found;
		return devices.size();
	}

	public DeviceInfo[] getDeviceInfoList(int count) throws WinException, FtdiException {
		// A count below the number found returns the first count devices. A larger count fails:
		// for example, 3 asked with 2 found gives FT_DEVICE_NOT_FOUND.
		if (count > devices.size())
			throw new FtdiException("FT_DEVICE_NOT_FOUND: " + count + " devices asked, " + devices.size() + " found");
		DeviceInfo[] result = new DeviceInfo[count];
		for (int i = 0; i < count; i++)
			result[i] = new DeviceInfo(devices.get(i).getPortDescription());
		return result;
	}

	public void open_ProductDescription(String description) throws WinException, FtdiException {
		// Only one device can be open at a time, so close must come first.
		if (port != null)
			throw new FtdiException("FT_DEVICE_NOT_OPENED: a device is already open");
		// Enumerates again so that a device plugged in since the last scan is found. The first
		// port whose description matches exactly is opened, and any later duplicate is never used.
		createDeviceInfoList();
		for (SerialPort p : devices) {
			if (p.getPortDescription().equals(description)) {
				if (!p.openPort())
					throw new FtdiException("FT_DEVICE_NOT_OPENED: " + description);
				// The port is stored only after openPort succeeded, so a failed open leaves the
				// driver closed.
				port = p;
				return;
			}
		}
		throw new FtdiException("FT_DEVICE_NOT_FOUND: " + description);
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws WinException, FtdiException {
		// Both reads and writes block, bounded by these timeouts. read relies on readTimeout.
		openDevice().setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, readTimeout, writeTimeout);
		this.writeTimeout = writeTimeout;
	}

	/**
	 * jSerialComm has no latency timer: the value is only checked.
	 */
	public void setLatencyTimer(int latency) throws WinException, FtdiException {
		openDevice();
		// openDevice is called only to require an open device. Values outside 2 to 255 are
		// refused.
		if (latency < 2 || latency > 255)
			throw new FtdiException("FT_INVALID_PARAMETER: latency " + latency);
	}

	public void setRts(boolean on) throws WinException, FtdiException {
		// true sets RTS and false clears it. A false result from jSerialComm becomes FT_IO_ERROR.
		if (!(on ? openDevice().setRTS() : openDevice().clearRTS()))
			throw new FtdiException("FT_IO_ERROR: RTS");
	}

	public void setBaudRate(int baudRate) throws WinException, FtdiException {
		if (!openDevice().setBaudRate(baudRate))
			throw new FtdiException("FT_INVALID_BAUD_RATE: " + baudRate);
	}

	/**
	 * @param mode 0 none, 0x100 RTS/CTS, 0x200 DTR/DSR, 0x400 XON/XOFF
	 */
	public void setFlowControl(int mode, int xon, int xoff) throws WinException, FtdiException {
		int flow = SerialPort.FLOW_CONTROL_DISABLED;
		// Maps the FTDI mode code to jSerialComm flags. Any code other than the four listed throws
		// before the port is touched.
		if (mode == 0x100)
			flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
		else if (mode == 0x200)
			flow = SerialPort.FLOW_CONTROL_DTR_ENABLED | SerialPort.FLOW_CONTROL_DSR_ENABLED;
		else if (mode == 0x400)
			flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		else if (mode != 0)
			throw new FtdiException("FT_INVALID_PARAMETER: flow control " + mode);
		openDevice().setFlowControl(flow);
	}

	/**
	 * @param stopBits 0 one, 2 two
	 * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
	 */
	public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws WinException, FtdiException {
		// Accepts 7 or 8 data bits, stop-bit code 0 or 2 (one or two stop bits) and parity code 0
		// to 4.
		if (wordLength < 7 || wordLength > 8 || (stopBits != 0 && stopBits != 2) || parity < 0 || parity > 4)
			throw new FtdiException("FT_INVALID_PARAMETER: data characteristics");
		int[] parities = { SerialPort.NO_PARITY, SerialPort.ODD_PARITY, SerialPort.EVEN_PARITY, SerialPort.MARK_PARITY, SerialPort.SPACE_PARITY };
		SerialPort p = openDevice();
		// The current baud rate is passed back so that only framing changes. The parity code is an
		// index into parities, so code 2 gives EVEN_PARITY.
		p.setComPortParameters(p.getBaudRate(), wordLength, stopBits == 0 ? SerialPort.ONE_STOP_BIT : SerialPort.TWO_STOP_BITS, parities[parity]);
	}

	/**
	 * Liest bis zu count Bytes innerhalb des Lese-Timeouts; es koennen weniger sein.
	 */
	public byte[] read(int count) throws WinException, FtdiException {
		byte[] buffer = new byte[count];
		// readBytes returns what arrived within the read timeout, and the result is trimmed to
		// that. For example, count 10 with 4 bytes arriving gives a 4-byte array. When nothing
		// arrives the result is an empty array, not null.
		int n = openDevice().readBytes(buffer, count);
		if (n < 0)
			throw new FtdiException("FT_IO_ERROR: read");
		byte[] result = new byte[n];
		System.arraycopy(buffer, 0, result, 0, n);
		return result;
	}

	public void write(byte[] data) throws WinException, FtdiException {
		// A write that sends fewer bytes than the array holds is reported as a write timeout.
		if (openDevice().writeBytes(data, data.length) != data.length)
			throw new FtdiException("FT_IO_ERROR: write timeout " + writeTimeout + " ms");
	}

	public void close() throws WinException, FtdiException {
		SerialPort p = openDevice();
		// The field is cleared before closePort, so even when closing fails the driver counts as
		// closed and a new open is allowed.
		port = null;
		if (!p.closePort())
			throw new FtdiException("FT_IO_ERROR: close");
	}
}
