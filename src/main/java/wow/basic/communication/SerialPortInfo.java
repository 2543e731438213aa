/*
 * Describes one serial link and makes the driver that serves it. Callers build it with a port
 * type, a port name, an optional baud rate, driver-dependent port data and a driver class, then
 * call getDriver to get a fresh driver instance.
 */
package wow.basic.communication;

/**
 * Beschreibt einen seriellen Port: Typ, Name, Baudrate, treiberabhaengige Port-Daten und die
 * Treiber-Klasse, die ihn bedient.
 */
public class SerialPortInfo
{
    private int portType;
    private String portName;
    private int baudRate;
    private String[] portData;
    private Class driverClass;

    public SerialPortInfo( int portType, String portName, String[] portData, Class driverClass )
    {
        // This form stores baud rate 0, which Win32SerialPort.openComPort reads as "keep the
        // port's current rate".
        this( portType, portName, 0, portData, driverClass );
    }

    public SerialPortInfo( int portType, String portName, int baudRate, String[] portData, Class driverClass )
    {
        this.portType = portType;
        this.portName = portName;
        this.baudRate = baudRate;
        // The array is stored as given, and getPortData returns that same array.
        this.portData = portData;
        this.driverClass = driverClass;
    }

    public int getPortType()
    {
        return this.portType;
    }

    public String getPortName()
    {
        return this.portName;
    }

    public int getBaudRate()
    {
        return this.baudRate;
    }

    public String[] getPortData()
    {
        return this.portData;
    }

    /**
     * Liefert eine neue Instanz der Treiber-Klasse.
     */
    public SerialCommunicationDriver getDriver() throws SerialCommunicationException
    {
        try
        {
            // Each call makes a new driver through the public no-argument constructor. A missing
            // or inaccessible constructor, one that throws, a class that is not a
            // SerialCommunicationDriver, or a null driverClass are all reported as
            // ERR_INVALID_PARAMETER.
            return (SerialCommunicationDriver)this.driverClass.getDeclaredConstructor().newInstance();
        }
        catch( Exception e )
        {
            throw new SerialCommunicationException( SerialCommunicationException.ERR_INVALID_PARAMETER, "Cannot create driver " + this.driverClass + ": " + e );
        }
    }
}
