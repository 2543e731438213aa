package wow.basic.communication;

/**
 * Stellt die basis-Methoden zum Ansteuern eines dem Java-Comm-Interface ähnlichen seriellen Treibers zur Verfügung.
 * Dies ist ein Terminal-Treiber, der eine byte-/stream-orientierte serielle Schnittstelle emuliert, nicht mehr und nicht weniger.
 */
public interface SerialCommunicationDriver
{
    /**
     * Parity codes start at 1, while stop-bit and flow-control codes start at 0.
     */
    public final static int PARITY_NONE = 1;
    public final static int PARITY_EVEN = 2;
    public final static int PARITY_ODD = 3;
    /**
     * Data-bit codes equal the number of bits.
     */
    public final static int DATABITS_1 = 1;
    public final static int DATABITS_2 = 2;
    public final static int DATABITS_3 = 3;
    public final static int DATABITS_4 = 4;
    public final static int DATABITS_5 = 5;
    public final static int DATABITS_6 = 6;
    public final static int DATABITS_7 = 7;
    public final static int DATABITS_8 = 8;
    public final static int STOPBITS_0 = 0;
    public final static int STOPBITS_1 = 1;
    /**
     * 1.5 stop bits has no integer count, so it uses code 3; the other stop-bit codes equal their
     * bit count.
     */
    public final static int STOPBITS_1_5 = 3;
    public final static int STOPBITS_2 = 2;
    /**
     * Flow-control modes are single codes, not bit flags that could be combined.
     */
    public final static int FLOWCONTROL_NONE = 0;
    public final static int FLOWCONTROL_HARDWARE = 1;
    public final static int FLOWCONTROL_XON_XOFF = 2;

    /**
     * Schliesst den COM-Port
     */
    public void closeComPort() throws SerialCommunicationException;

    /**
     * Schreibt Daten in die serielle Schnittstelle.
     */
    public void write( byte[] data, int length) throws SerialCommunicationException;

    /**
     * Liefert true, wenn Zeichen im Eingangs-Puffer auf das Abholen warten.
     */
    public boolean available(int timeout) throws SerialCommunicationException;

    /**
     * Liefert das 1. Zeichen, welches im Eingangs-Puffer auf das abholen warte (wenn möglich).
     * Nach dem Lesen ist es aus dem Puffer entfernt.
     * @return -1 wenn kein Zeichen vorhanden ist, sonst das Zeichen als 0-255.
     */
    public int read( int timeout ) throws SerialCommunicationException;
    
    
    /**
     * Liest count Bytes innerhalb des Timeouts. Liefert null wenn das Timeout auftritt. Evtl. werden nicht alle Bytes abgeholt.
     */
    public byte[] read(int count, long timeout) throws SerialCommunicationException;

    /**
     * Oeffnet den COM-Port.
     */
    public void openComPort(SerialPortInfo port, int parity, int data_bits, int stop_bits, int flow_control, int timeout) throws SerialCommunicationException;

    /**
     * Liefert die Ports des angegebenen Typs.
     */
    public SerialPortInfo[] enumSerialPorts(int port_type) throws SerialCommunicationException;
}
