/*
 * Adapts an FTDI device, driven through FtdiDriver, to the SerialCommunicationDriver interface.
 * Ports are listed and opened by their device description, and reads and writes go straight to the
 * device. A one-byte lookahead in inBuffer lets available() test for data by reading a byte; the
 * next read call then hands that byte out first. Read and write timeouts are cached so the device
 * is reconfigured only when a caller asks for a different value. openComPort must run before reads
 * or writes, and closeComPort clears the lookahead and the cached timeouts.
 */
package wow.ftdi;

import java.util.Vector;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;
import wow.win32tools.WinException;

public class FtdiCommunicationDriver implements SerialCommunicationDriver {
	private FtdiDriver ftdi;
	/**
	 * Last values sent through ftdi.setTimeouts; 0 means none has been sent since construction or
	 * the last successful close.
	 */
	private int timeoutIn = 0;
	private int timeoutOut = 0;
	/**
	 * Latency timer value applied on each open.
	 */
	private int latency = 5;
	/**
	 * One-byte lookahead: -1 when empty, otherwise an unsigned byte 0–255 that available() already
	 * took from the device.
	 */
	private int inBuffer = -1;


	public FtdiCommunicationDriver() {
		super();
		ftdi = new FtdiDriver();
		timeoutIn = 0;
		timeoutOut = 0;
		inBuffer = -1;
	}


	@Override
	public boolean available(int timeout) throws SerialCommunicationException {
		// A byte peeked earlier counts as available without touching the device.
		if (inBuffer >= 0) {
			return true;
		}
		try {
			// Any failure, a read timeout included, is reported as false instead of thrown, and
			// nothing is buffered.
			inBuffer = read(timeout);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}


	@Override
	public void closeComPort() throws SerialCommunicationException {
		try {
			ftdi.close();
			// Reset only after ftdi.close() succeeds; if it throws, the lookahead and cached
			// timeouts are kept.
			inBuffer = -1;
			timeoutIn = 0;
			timeoutOut = 0;

		} catch (WinException ex1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "WinException:"
					+ ex1.getLocalizedMessage());
		} catch (FtdiException ex2) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "FtdiException:"
					+ ex2.getLocalizedMessage());
		}
	}


	@Override
	public SerialPortInfo[] enumSerialPorts(int port_type) throws SerialCommunicationException {
		try {
			int count = ftdi.createDeviceInfoList();
			DeviceInfo[] devices = ftdi.getDeviceInfoList(count);
			Vector buffer = new Vector();
			for (int n = 0; n < count; n++) {
				String name = devices[n].description;
				// Devices with an empty description are skipped, because the description is the
				// port data that openComPort opens the device by.
				if (name.length() > 0) {
					buffer.add(new SerialPortInfo(
						4, name, 38400, new String[] { name }, getClass()));
				}
			}
			return (SerialPortInfo[])buffer.toArray(new SerialPortInfo[0]);
		} catch (WinException ex1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "WinException:"
					+ ex1.getLocalizedMessage());
		} catch (FtdiException ex2) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "FtdiException:"
					+ ex2.getLocalizedMessage());
		}		
	}


	@Override
	public void openComPort(
		SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control,int timeout) throws SerialCommunicationException {
		// Only entries built by enumSerialPorts, which tag their port type 4, are accepted. The
		// parity, data-bit, stop-bit, flow-control and timeout arguments are not used, and the
		// fixed settings below are applied instead.
		if (port.getPortType() != 4) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "Invalid port info");
		}
		try {
			ftdi.open_ProductDescription(port.getPortData()[0]);
			
			
			// Starting values that updateReadTimeout and updateWriteTimeout compare against; the
			// first read or write asking for another value reconfigures the device.
			timeoutIn = 2000;
			timeoutOut = 500;
			ftdi.setTimeouts(timeoutIn, timeoutOut);
			ftdi.setLatencyTimer(latency);
			ftdi.setRts(true);
			ftdi.setBaudRate(115200);
			ftdi.setFlowControl(0, 0, 0);
			ftdi.setDataCharacteristics(8, 0, 0);
		} catch (WinException ex1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "WinException:"
					+ ex1.getLocalizedMessage());
		} catch (FtdiException ex2) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "FtdiException:"
					+ ex2.getLocalizedMessage());
		}
		
	}


	@Override
	public byte[] read(int maxBytes, long maxTime) throws SerialCommunicationException {
		if (maxBytes < 0) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_PARAMETER, "Read bytes count");
		}
		if (maxBytes == 0) {
			return new byte[0];
		}
		int bytesToRead = maxBytes;
		// With a peeked byte and maxBytes 5, only four bytes are requested from the device. The
		// result is the peeked byte followed by what the device returned, so its length is 1 to 5.
		int firstByte = inBuffer;
		int firstCount = 0;
		if (inBuffer >= 0) {
			inBuffer = -1;
			bytesToRead--;
			firstCount = 1;
		}
		if (bytesToRead > 0) {
			try {
				updateReadTimeout((int)maxTime);
				byte[] readBuff = ftdi.read(bytesToRead);
				if (firstCount == 0) {
					return readBuff;
				}
				byte[] result = new byte[firstCount + readBuff.length];
				result[0] = (byte)firstByte;
				System.arraycopy(readBuff, 0, result, 1, readBuff.length);
				return result;
			} catch (WinException ex1) {
				// The lookahead is restored so a failed device read does not lose the byte that
				// was already peeked.
				inBuffer = firstByte;
				throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "WinException:"
						+ ex1.getLocalizedMessage());
			} catch (FtdiException ex2) {
				inBuffer = firstByte;
				throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "FtdiException:"
						+ ex2.getLocalizedMessage());
			}
		}
		// Reached only when maxBytes was 1 and a byte was peeked, so the device is not read at
		// all.
		return new byte[] { (byte)firstByte };
	}
	
	
	@Override
	public int read(int timeout) throws SerialCommunicationException {
		if (inBuffer >= 0) {
			int result = inBuffer;
			inBuffer = -1;
			return result;
		}
		try {
			updateReadTimeout(timeout);
			byte buffer[] = ftdi.read(1);
			// A read that returns no byte before the timeout becomes a timeout error.
			if (buffer.length != 1) {
				throw new SerialCommunicationException(SerialCommunicationException.ERR_TIMEOUT_COM_PORT, "Read timeout");
			}
			// Masking yields 0–255, so a returned byte never equals the empty-lookahead marker -1.
			return buffer[0] & 0xFF;
		} catch (WinException ex1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "WinException:"
					+ ex1.getLocalizedMessage());
		} catch (FtdiException ex2) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "FtdiException:"
					+ ex2.getLocalizedMessage());
		}
	}


	@Override
	public void write(byte[] data, int timeout) throws SerialCommunicationException {
		try {
			updateWriteTimeout(timeout);
			ftdi.write(data);
		} catch (WinException ex1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "WinException:"
					+ ex1.getLocalizedMessage());
		} catch (FtdiException ex2) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "FtdiException:"
					+ ex2.getLocalizedMessage());
		}		
	}


	private void updateReadTimeout(int timeout) throws WinException, FtdiException, SerialCommunicationException {
		if (timeout < 1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_PARAMETER, "Invalid timeout");
		}
		// setTimeouts sets both directions at once, so the cached write timeout is passed along
		// unchanged, and the device is only reconfigured when the value differs.
		if (timeout != timeoutIn) {
			ftdi.setTimeouts(timeout, timeoutOut);
			timeoutIn = timeout;
		}		
	}
	
	
	private void updateWriteTimeout(int timeout) throws WinException, FtdiException, SerialCommunicationException {
		if (timeout < 1) {
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_PARAMETER, "Invalid timeout");
		}
		if (timeout != timeoutOut) {
			ftdi.setTimeouts(timeoutIn, timeout);
			timeoutOut = timeout;
		}		
	}

	
	/**
	 * Probes whether the FTDI driver can be used by building a device list; any exception gives
	 * false.
	 */
	public static boolean init() {
		try {
			FtdiDriver ftdi = new FtdiDriver();
			ftdi.createDeviceInfoList();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

}
