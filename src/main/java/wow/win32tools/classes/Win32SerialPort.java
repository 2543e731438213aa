/*
 * Implements SerialCommunicationDriver over one COM port, named by SerialPortInfo.getPortName,
 * through jSerialComm. openComPort checks the interface's parity, data-bit, stop-bit and
 * flow-control codes, maps them to jSerialComm settings and opens the port. The other methods
 * reach the port through openPort, which fails with ERR_INVALID_STATE until then, and closeComPort
 * releases it. Each read sets its own blocking timeout before reading, and read(int) is built on
 * read(int, long).
 */
package wow.win32tools.classes;

import com.fazecast.jSerialComm.SerialPort;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialCommunicationException;
import wow.basic.communication.SerialPortInfo;

/**
 * Serieller Treiber fuer einen COM-Port, der ueber seinen Namen geoeffnet wird (z.B. "COM3" oder
 * "/dev/ttyS0"). Die Port-Arbeit macht jSerialComm.
 */
public abstract class Win32SerialPort implements SerialCommunicationDriver
{
	private SerialPort port = null;

	private SerialPort openPort() throws SerialCommunicationException
	{
		if (port == null)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_STATE, "COM port is not open");
		return port;
	}

	@Override
	public void openComPort(SerialPortInfo info, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException
	{
		if (port != null)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_STATE, "COM port is already open");
		// The tables below are indexed by position: parity and stop-bit codes are used minus one,
		// and the flow-control code is used as it is. Each range checked here must therefore match
		// its table's order and length.
		if (data_bits < DATABITS_5 || data_bits > DATABITS_8 || parity < PARITY_NONE || parity > PARITY_ODD
				|| stop_bits < STOPBITS_1 || stop_bits > STOPBITS_1_5 || flow_control < FLOWCONTROL_NONE || flow_control > FLOWCONTROL_XON_XOFF)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_PARAMETER, "Invalid COM port settings");
		SerialPort p;
		try
		{
			// A name jSerialComm cannot resolve makes getCommPort throw. That is reported as
			// ERR_OPENING_COM_PORT.
			p = SerialPort.getCommPort(info.getPortName());
		}
		catch (Exception e)
		{
			throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "COM port not found: " + info.getPortName());
		}
		int[] parities = { SerialPort.NO_PARITY, SerialPort.EVEN_PARITY, SerialPort.ODD_PARITY };
		int[] stops = { SerialPort.ONE_STOP_BIT, SerialPort.TWO_STOP_BITS, SerialPort.ONE_POINT_FIVE_STOP_BITS };
		int[] flows = { SerialPort.FLOW_CONTROL_DISABLED, SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED,
				SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED };
		// A baud rate of 0, as set by the four-argument SerialPortInfo, keeps the port's current
		// rate. Settings are applied before openPort.
		p.setComPortParameters(info.getBaudRate() > 0 ? info.getBaudRate() : p.getBaudRate(), data_bits, stops[stop_bits - 1], parities[parity - 1]);
		p.setFlowControl(flows[flow_control]);
		if (!p.openPort())
			throw new SerialCommunicationException(SerialCommunicationException.ERR_OPENING_COM_PORT, "Cannot open COM port " + info.getPortName());
		// The port is stored only after a successful open, so a failed open leaves the driver
		// closed.
		port = p;
	}

	@Override
	public void closeComPort() throws SerialCommunicationException
	{
		SerialPort p = openPort();
		// The field is cleared before closing, so even when closePort fails the driver is treated
		// as closed.
		port = null;
		if (!p.closePort())
			throw new SerialCommunicationException(SerialCommunicationException.ERR_CLOSING_COM_PORT, "Cannot close COM port " + p.getSystemPortName());
	}

	@Override
	public void write(byte[] data, int length) throws SerialCommunicationException
	{
		if (openPort().writeBytes(data, data.length) != data.length)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_WRITING_COM_PORT, "Unable to write bytes");
	}

	@Override
	public boolean available(int timeout) throws SerialCommunicationException
	{
		// jSerialComm signals a port error with a negative count.
		int n = openPort().bytesAvailable();
		if (n < 0)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_AVAILABLE_COM_PORT, "Data available: port error");
		return n > 0;
	}

	@Override
	public int read(int timeout) throws SerialCommunicationException
	{
		byte[] b = read(1, timeout);
		// Returns -1 when nothing arrived, otherwise the byte as an unsigned value: 0xF0 gives
		// 240, not -16.
		return b == null ? -1 : b[0] & 0xff;
	}

	@Override
	public byte[] read(int count, long timeout) throws SerialCommunicationException
	{
		if (count < 1 || timeout < 0)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_INVALID_PARAMETER, "Invalid count or timeout");
		SerialPort p = openPort();
		// The timeout is applied on every call. A timeout of 0 is raised to 1 ms, because in
		// blocking mode jSerialComm treats 0 as waiting without limit.
		p.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, (int) Math.max(1, timeout), 0);
		byte[] buffer = new byte[count];
		int n = p.readBytes(buffer, count);
		if (n < 0)
			throw new SerialCommunicationException(SerialCommunicationException.ERR_READING_COM_PORT, "Communication error on " + p.getSystemPortName());
		if (n == 0)
			return null;
		byte[] result = new byte[n];
		// Trimmed to what arrived: count 8 with 3 bytes received gives 3 bytes.
		System.arraycopy(buffer, 0, result, 0, n);
		return result;
	}
}
