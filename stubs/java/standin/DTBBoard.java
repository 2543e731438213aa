/*
 * Device stand-in for the DTB measuring board (not its firmware): on Bluetooth (BlueCove
 * emulator, btspp channel 1) it echoes DTBComm's synchronisation bytes and answers DTBComm's
 * frames (STX, channel, length, function, data, lrc) for every function DTBComm sends, with
 * interval frames while an interval runs. Its channels, firmware version and interval values
 * come from the properties file named on its command line; see dtbboard.properties.
 *
 *   java -Dbluecove.stack=emulator -Dbluecove.deviceAddress=0012f30976ce -cp ... standin.DTBBoard stubs/dtbboard.properties
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import wow.hardware.dtb.DTBComm;

public class DTBBoard
{
    private final Properties props;
    private OutputStream out;
    private int[] version;
    private int needsFlash;
    /** Configuration bytes per channel id, as DTBComm.getChannelConfig parses them. */
    private final Map<Integer, byte[]> config = new HashMap<>();
    private final Map<Integer, byte[]> flash = new HashMap<>();
    private final Map<String, Thread> intervals = new HashMap<>();

    public DTBBoard( Properties props )
    {
        this.props = props;
        this.version = ints( "version", "\\." );
        this.needsFlash = Integer.parseInt( props.getProperty( "needs.flash", "0" ).trim() );
        int[] hw = ints( "hardware", "\\." );
        config.put( 0, config( new byte[] { 0, (byte)hw[0], (byte)hw[1], 0, 16 }, "Mainboard" ) );
        for( int id : ints( "channels", "," ) )
        {
            String text = props.getProperty( "channel." + id + ".text", "Channel " + id );
            switch( id )
            {
            case 1: case 2: config.put( id, config( new byte[] { (byte)id, 0, 0, 1, 0, 0, 0, 10, 0, 0, 8 }, text ) ); break;
            case 3: config.put( id, config( new byte[] { 3, 12, 4, 1, 0, 8 }, text ) ); break;
            case 4: config.put( id, config( new byte[] { 4, 4 }, text ) ); break;
            case 5: config.put( id, config( new byte[] { 5, 0 }, text ) ); break;
            default: break;
            }
        }
    }

    private int[] ints( String key, String separator )
    {
        return Arrays.stream( props.getProperty( key, separator.equals( "," ) ? "0" : "0.0" ).split( separator ) ).map( String::trim ).filter( s -> !s.isEmpty() )
                .mapToInt( Integer::parseInt ).toArray();
    }

    private static byte[] config( byte[] fields, String text )
    {
        byte[] c = Arrays.copyOf( fields, fields.length + 1 + text.length() );
        c[fields.length] = (byte)text.length();
        System.arraycopy( text.getBytes(), 0, c, fields.length + 1, text.length() );
        return c;
    }

    /** Sends STX, channel, length, status, function, data and the lrc of status, function and data. */
    private synchronized void send( int channel, int status, int function, byte[] data ) throws IOException
    {
        byte[] f = new byte[data.length + 7];
        int length = data.length + 2, lrc = status + function;
        f[0] = DTBComm.STX;
        f[1] = (byte)channel;
        f[2] = (byte)(length >> 8);
        f[3] = (byte)length;
        f[4] = (byte)status;
        f[5] = (byte)function;
        System.arraycopy( data, 0, f, 6, data.length );
        for( byte b : data )
            lrc += b & 0xff;
        f[f.length - 1] = (byte)lrc;
        out.write( f );
        out.flush();
    }

    private void error( int channel, int function, int code, String text ) throws IOException
    {
        byte[] d = new byte[2 + text.length()];
        d[0] = (byte)code;
        d[1] = (byte)text.length();
        System.arraycopy( text.getBytes(), 0, d, 2, text.length() );
        send( channel, DTBComm.ERROR, function, d );
    }

    private static byte[] words( int... values )
    {
        byte[] b = new byte[values.length * 2];
        for( int i = 0; i < values.length; i++ )
        {
            b[2 * i] = (byte)(values[i] >> 8);
            b[2 * i + 1] = (byte)values[i];
        }
        return b;
    }

    /** The configuration byte that a SET_ function changes, by channel kind; -1 if it has none. */
    private static int field( int kind, int function )
    {
        switch( function )
        {
        case DTBComm.SET_ADC_OFFSET: return kind == 1 || kind == 2 ? 1 : -1;
        case DTBComm.SET_ADC_GAIN: case DTBComm.SET_ADC_GND: case DTBComm.SET_ADC_DC: case DTBComm.SET_ADC_FILTER:
            return kind == 1 || kind == 2 ? 3 + function - DTBComm.SET_ADC_GAIN : -1;
        case DTBComm.SET_TIME_BASE: case DTBComm.SET_TRIGGER: return kind == 1 || kind == 2 ? 7 + function - DTBComm.SET_TIME_BASE : -1;
        case DTBComm.SET_TRG_GAIN: case DTBComm.SET_TRG_LEVEL: case DTBComm.SET_TRG_HOLD: return kind == 3 ? 1 + function - DTBComm.SET_TRG_GAIN : -1;
        case DTBComm.SET_CAP_CYL: return kind == 4 ? 1 : -1;
        case DTBComm.SET_TEMP1_NTC: return kind == 5 ? 1 : -1;
        default: return -1;
        }
    }

    /** The channel kinds an interval runs on. */
    private static boolean intervalOn( int kind, int function )
    {
        switch( function )
        {
        case DTBComm.START_INTERVAL_TIMETICKS: return kind == 1 || kind == 2 || kind == 3;
        case DTBComm.START_INTERVAL_ADC: case DTBComm.START_INTERVAL_ADCN: return kind == 1 || kind == 2;
        case DTBComm.START_INTERVAL_CAP: return kind == 4;
        case DTBComm.START_INTERVAL_TEMPERATURE: return kind == 5;
        default: return false;
        }
    }

    /** One interval frame's data: running number, then the values of the function. */
    private byte[] sample( int function, int number, byte[] request )
    {
        int[] adc = ints( "adc", "," );
        switch( function )
        {
        case DTBComm.START_INTERVAL_TIMETICKS:
            int ticks = Integer.parseInt( props.getProperty( "timeticks", "0" ).trim() );
            return new byte[] { (byte)(number >> 8), (byte)number, (byte)(ticks >> 24), (byte)(ticks >> 16), (byte)(ticks >> 8), (byte)ticks };
        case DTBComm.START_INTERVAL_ADC: return words( number, adc[number % adc.length] );
        case DTBComm.START_INTERVAL_ADCN:
            int n = Math.min( ((request[2] & 0xff) << 8) + (request[3] & 0xff), adc.length );
            int[] values = new int[n + 2];
            values[0] = number;
            values[1] = n;
            System.arraycopy( adc, 0, values, 2, n );
            return words( values );
        case DTBComm.START_INTERVAL_CAP: return words( number, Integer.parseInt( props.getProperty( "cap", "0" ).trim() ) );
        default: return words( number, Integer.parseInt( props.getProperty( "temperature", "0" ).trim() ) );
        }
    }

    private void interval( int channel, int function, byte[] request ) throws IOException
    {
        byte[] c = config.get( channel );
        if( c == null || channel == 0 || !intervalOn( c[0], function ) )
        {
            error( channel, function, 1, "no such interval" );
            return;
        }
        long period = 10L * Math.max( 1, ((request[0] & 0xff) << 8) + (request[1] & 0xff) );
        Thread t = new Thread( () -> {
            try
            {
                long due = System.currentTimeMillis();
                for( int number = 0; !Thread.currentThread().isInterrupted(); number = (number + 1) & 0xffff )
                {
                    due += period; // at a fixed rate: frame n is due at start + (n + 1) periods
                    Thread.sleep( Math.max( 0, due - System.currentTimeMillis() ) );
                    send( channel, DTBComm.INTERVAL, function, sample( function, number, request ) );
                }
            }
            catch( IOException | InterruptedException e )
            {
            }
        } );
        Thread old = intervals.put( channel + "-" + function, t );
        if( old != null )
            old.interrupt();
        send( channel, DTBComm.OK, function, new byte[0] );
        t.start();
    }

    private void answer( int channel, int function, byte[] data ) throws IOException
    {
        byte[] c = config.get( channel );
        switch( function )
        {
        case DTBComm.GET_SYSTEM_INFO:
            int[] hw = ints( "hardware", "\\." ), bl = ints( "bootloader", "\\." );
            send( 0, DTBComm.OK, function, new byte[] { 0, (byte)hw[0], (byte)hw[1], (byte)bl[0], (byte)bl[1], (byte)version[0], (byte)version[1],
                    (byte)needsFlash, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } );
            break;
        case DTBComm.GET_VERSION:
            String text = props.getProperty( "version.text", "" );
            byte[] v = config( new byte[] { (byte)version[0], (byte)version[1] }, text );
            send( 0, DTBComm.OK, function, v );
            break;
        case DTBComm.GET_STATUS:
            int[] status = ints( "status", "," );
            byte[] s = new byte[status.length + 1];
            s[0] = (byte)status.length;
            for( int i = 0; i < status.length; i++ )
                s[i + 1] = (byte)status[i];
            send( 0, DTBComm.OK, function, s );
            break;
        case DTBComm.GET_CHANNELS:
            byte[] ids = new byte[config.size()];
            int k = 1;
            for( int id : config.keySet() )
                ids[id == 0 ? 0 : k++] = (byte)id;
            byte[] list = new byte[ids.length + 1];
            list[0] = (byte)ids.length;
            System.arraycopy( ids, 0, list, 1, ids.length );
            send( 0, DTBComm.OK, function, list );
            break;
        case DTBComm.GET_CHANNEL_CONFIG:
            if( config.get( (int)data[0] ) == null )
                error( 0, function, 1, "no such channel" );
            else
                send( 0, DTBComm.OK, function, config.get( (int)data[0] ) );
            break;
        case DTBComm.GET_IMAGE:
            if( data.length == 0 || config.get( (int)data[0] ) == null )
            {
                error( 0, function, 1, "no such channel" );
                break;
            }
            int[] adc = ints( "adc", "," );
            int[] image = new int[adc.length + 1];
            image[0] = 2 * adc.length;
            System.arraycopy( adc, 0, image, 1, adc.length );
            send( 0, DTBComm.OK, function, words( image ) );
            break;
        case DTBComm.GET_ALIVE:
        case DTBComm.GOTO_APPLICATION:
            send( 0, DTBComm.OK, function, new byte[0] );
            break;
        case DTBComm.FLASH_PAGE:
            flash.put( (int)data[1], Arrays.copyOfRange( data, 2, data.length ) );
            if( data[1] == 1 )
            {
                // the application version stands at the end of page 1
                version = new int[] { data[2 + 1534] & 0xff, data[2 + 1533] & 0xff };
                needsFlash = 0;
            }
            send( 0, DTBComm.OK, function, new byte[0] );
            break;
        case DTBComm.READ_PAGE:
            byte[] page = flash.get( (int)data[1] );
            if( page == null )
            {
                page = new byte[1536];
                Arrays.fill( page, (byte)0xff );
            }
            send( 0, DTBComm.OK, function, page );
            break;
        case DTBComm.START_INTERVAL_TIMETICKS: case DTBComm.START_INTERVAL_ADC: case DTBComm.START_INTERVAL_ADCN:
        case DTBComm.START_INTERVAL_TEMPERATURE: case DTBComm.START_INTERVAL_CAP:
            interval( channel, function, data );
            break;
        case DTBComm.STOP_INTERVAL_TIMETICKS: case DTBComm.STOP_INTERVAL_ADC: case DTBComm.STOP_INTERVAL_ADCN:
        case DTBComm.STOP_INTERVAL_TEMPERATURE: case DTBComm.STOP_INTERVAL_CAP:
            Thread t = intervals.remove( channel + "-" + (function - 1) );
            if( t == null )
                error( channel, function, 2, "interval not running" );
            else
            {
                t.interrupt();
                send( channel, DTBComm.OK, function, new byte[0] );
            }
            break;
        case 0x7f:
            error( channel, function, 9, "FEHLER" );
            break;
        default:
            int at = c == null ? -1 : field( c[0], function );
            if( function < DTBComm.SET_ADC_OFFSET || function > DTBComm.SET_TEMP1_NTC )
                send( channel, DTBComm.UNKNOWN_FUNCTION, function, new byte[0] );
            else if( at < 0 || channel == 0 )
                error( channel, function, 1, "not on this channel" );
            else
            {
                System.arraycopy( data, 0, c, at, data.length );
                send( channel, DTBComm.OK, function, new byte[0] );
            }
            break;
        }
    }

    /**
     * Serves one connection: echoes bytes outside a frame (the synchronisation sequence) and
     * answers each frame whose lrc is right.
     */
    public void serve( InputStream in, OutputStream out ) throws IOException
    {
        this.out = out;
        DataInputStream din = new DataInputStream( in );
        for( int b = din.read(); b >= 0; b = din.read() )
        {
            if( b != DTBComm.STX )
            {
                // bytes that arrived together are echoed together
                java.io.ByteArrayOutputStream echo = new java.io.ByteArrayOutputStream();
                echo.write( b );
                while( din.available() > 0 && (b = din.read()) != DTBComm.STX )
                    echo.write( b );
                synchronized( this )
                {
                    echo.writeTo( out );
                    out.flush();
                }
                if( b != DTBComm.STX )
                    continue;
            }
            int channel = din.readUnsignedByte();
            int length = (din.readUnsignedByte() << 8) + din.readUnsignedByte();
            byte[] body = new byte[length + 1];
            din.readFully( body );
            int lrc = 0;
            for( int i = 0; i < length; i++ )
                lrc += body[i] & 0xff;
            if( (byte)lrc == body[length] )
                answer( channel, body[0] & 0xff, Arrays.copyOfRange( body, 1, length ) );
        }
        intervals.values().forEach( Thread::interrupt );
    }

    public static void main( String[] args ) throws Exception
    {
        Properties props = new Properties();
        try( FileInputStream in = new FileInputStream( args[0] ) )
        {
            props.load( in );
        }
        DTBBoard board = new DTBBoard( props );
        StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + new UUID( 0x1101 ) + ";name=DTB" );
        System.out.println( "DTB board: Bluetooth " + System.getProperty( "bluecove.deviceAddress" ) );
        for( ;; )
        {
            StreamConnection c = notifier.acceptAndOpen();
            new Thread( () -> {
                try
                {
                    try( InputStream in = c.openInputStream(); OutputStream out = c.openOutputStream() )
                    {
                        board.serve( in, out );
                    }
                    c.close(); // the link ends once the connection and both streams are closed
                }
                catch( IOException e )
                {
                    System.out.println( "DTB board: connection ended: " + e.getMessage() );
                }
            } ).start();
        }
    }
}
