/*
 * Device stand-in for the WGA3 box (not the box's firmware): it answers the project's
 * request frames (wga3.ParameterDataBlock, group 0xE1) with the answer layouts that the wga3
 * classes parse, over Bluetooth (BlueCove emulator, btspp channel 1) and over the TCP port that
 * the com.jniwrapper USB stand-in connects to. Its readings and states come from the properties
 * file named on its command line; see wga3box.properties beside this folder.
 *
 *   java -Dbluecove.stack=emulator -Dbluecove.deviceAddress=0012F30CCD6E -Dwga3.usb.port=7010 \
 *        -cp ... standin.Wga3Box stubs/wga3box.properties
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Properties;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import wga3.Meldungen;
import wga3.ParameterDataBlock;
import wga3.Wga3Exception;
import wga3.Wga3Tools;

public class Wga3Box
{
    private final Properties props;

    // measuring state
    private boolean measuring;
    private boolean frozen;
    private byte[] frozenValues;
    private boolean nullcalRequired;

    // null calibration, leak test and HC residue: start time of the running phase, or 0
    private long nullcalStart;
    private int nullcalStatus;
    private long leakStart;
    private int leakStatus;
    private long hcStart;
    private int hcStatus;

    // queued messages, oldest first, and the cursor of the last one read
    private final LinkedList<Meldungen> messages = new LinkedList<>();
    private int cursor;

    public Wga3Box( Properties props )
    {
        this.props = props;
        this.nullcalRequired = Wga3Tools.getBit( num( "bstatus", 0 ), 8 );
        for( String code : props.getProperty( "messages", "" ).split( "," ) )
            if( !code.trim().isEmpty() )
                this.messages.add( new Meldungen( Integer.parseInt( code.trim() ), "WGA3", "", "" ) );
    }

    private int num( String key, double scale )
    {
        return (int)Math.round( Double.parseDouble( props.getProperty( key, "0" ).trim() ) * (scale == 0 ? 1 : scale) );
    }

    private int seconds( String key, long start )
    {
        return (int)Math.max( 0, num( key, 1 ) - (System.currentTimeMillis() - start) / 1000 );
    }

    private static byte[] words( int... values )
    {
        byte[] b = new byte[values.length * 2];
        for( int i = 0; i < values.length; i++ )
            Wga3Tools.wordToByteArray( b, 2 * i, values[i] );
        return b;
    }

    /** Global status word: bit 0 messages present, bit 3 frozen. */
    private int status()
    {
        return (messages.isEmpty() ? 0 : 1) | (frozen ? 8 : 0);
    }

    /** Measuring-bench status word (bit numbers as wga3.DetailsBStatus reads them). */
    private int bStatus()
    {
        int b = num( "bstatus", 0 ) & ~(1 << 8);
        if( measuring )
            b |= 3;
        if( nullcalRequired )
            b |= 1 << 8;
        if( nullcalStart != 0 )
            b |= 1 << 9;
        if( (nullcalStatus & 0x60) != 0 )
            b |= 1 << 10;
        if( (leakStatus & 0x1) != 0 )
            b |= 1 << 4;
        if( (leakStatus & 0x60) != 0 )
            b |= 1 << 5;
        if( (hcStatus & 0x1) != 0 )
            b |= 1 << 6;
        if( (hcStatus & 0x20) != 0 )
            b |= 1 << 7;
        return b;
    }

    private byte[] measuredValues()
    {
        byte[] d = new byte[38];
        if( measuring )
        {
            short[] v = { (short)num( "co", 1000 ), (short)num( "co2", 100 ), (short)num( "o2", 100 ), (short)num( "hc", 1 ),
                    (short)num( "lambda", 1000 ), (short)num( "rpm", 1 ), (short)num( "temperature", 10 ), (short)num( "pef", 1000 ) };
            for( int i = 0; i < v.length; i++ )
                Wga3Tools.shortToByteArray( d, 2 * i, v[i] );
        }
        if( frozen && frozenValues != null )
            System.arraycopy( frozenValues, 0, d, 0, 24 );
        Wga3Tools.intToByteArray( d, 24, status() );
        Wga3Tools.intToByteArray( d, 28, bStatus() );
        Wga3Tools.wordToByteArray( d, 36, messages.size() );
        return d;
    }

    private byte[] statusBlock()
    {
        byte[] d = new byte[28];
        Wga3Tools.intToByteArray( d, 0, status() );
        Wga3Tools.intToByteArray( d, 4, bStatus() );
        Wga3Tools.wordToByteArray( d, 16, messages.size() );
        return d;
    }

    /** Result of a finished phase from the file: ok gives bit 4, error1 bit 5, error2 bit 6. */
    private int result( String key )
    {
        String r = props.getProperty( key, "ok" ).trim();
        return r.equals( "error1" ) ? 0x20 : r.equals( "error2" ) ? 0x40 : 0x10;
    }

    private byte[] nullCalibration( int command )
    {
        if( command == 1 )
        {
            nullcalStart = System.currentTimeMillis();
            nullcalStatus = 1;
        }
        else if( command == 2 )
        {
            nullcalStatus = nullcalStart != 0 ? 2 : 0;
            nullcalStart = 0;
        }
        int remaining = nullcalStart != 0 ? seconds( "nullcal.seconds", nullcalStart ) : 0;
        if( nullcalStart != 0 && remaining == 0 )
        {
            nullcalStart = 0;
            nullcalStatus = result( "nullcal.result" );
            if( nullcalStatus == 0x10 )
                nullcalRequired = false;
        }
        return words( nullcalStatus, remaining, 0, 0 );
    }

    /** Leak test: fit the seal (bit 2) until command 4, then running (bit 0), then the result. */
    private byte[] leakTest( int command )
    {
        if( command == 1 )
            leakStatus = 0x4;
        else if( command == 4 && leakStatus == 0x4 )
        {
            leakStart = System.currentTimeMillis();
            leakStatus = 0x1;
        }
        else if( command == 2 )
        {
            leakStatus = (leakStatus & 0x5) != 0 ? 0x2 : 0;
            leakStart = 0;
        }
        int remaining = leakStart != 0 ? seconds( "leaktest.seconds", leakStart ) : 0;
        if( leakStart != 0 && remaining == 0 )
        {
            leakStart = 0;
            leakStatus = result( "leaktest.result" );
            if( leakStatus != 0x10 )
                leakStatus |= 0x8;
        }
        return words( leakStatus, leakStart != 0 ? remaining : 0, 0, 0, 0 );
    }

    private byte[] hcResidue( int command )
    {
        if( command == 1 )
        {
            hcStart = System.currentTimeMillis();
            hcStatus = 1;
        }
        else if( command == 2 )
        {
            hcStatus = hcStart != 0 ? 2 : 0;
            hcStart = 0;
        }
        int remaining = hcStart != 0 ? seconds( "hcrest.seconds", hcStart ) : 0;
        int hc = num( "hcrest.hc", 1 );
        if( hcStart != 0 && remaining == 0 )
        {
            hcStart = 0;
            hcStatus = hc <= num( "hcrest.limit", 1 ) ? 0x10 : 0x20;
        }
        return words( hcStatus, remaining, hc, 0 );
    }

    /** Messages: 1 newest, 2 oldest, 5 next older, 6 next newer; 0x10 deletes it, 0x20 all. */
    private byte[] message( int kontroll )
    {
        switch( kontroll & 0x0f )
        {
        case 1: cursor = messages.size() - 1; break;
        case 2: cursor = 0; break;
        case 5: cursor--; break;
        case 6: cursor++; break;
        default: break;
        }
        Meldungen m = cursor >= 0 && cursor < messages.size() ? messages.get( cursor ) : new Meldungen( 0, "", "", "" );
        if( (kontroll & 0x10) != 0 && m.mNr != 0 )
            messages.remove( cursor );
        if( (kontroll & 0x20) != 0 )
            messages.clear();
        return m.createSerializedData();
    }

    /**
     * Answers one request.
     */
    public synchronized ParameterDataBlock answer( ParameterDataBlock request )
    {
        int par = request.data.length >= 2 ? Wga3Tools.byteArrayToWord( request.data, 0 ) : 0;
        byte[] data;
        switch( request.subCommand )
        {
        case 0x10: data = measuredValues(); break;
        case 0x12:
            measuring = par == 1;
            if( !measuring )
                frozen = false;
            data = statusBlock();
            break;
        case 0x14: data = nullCalibration( par ); break;
        case 0x16: data = leakTest( par ); break;
        case 0x18: data = hcResidue( par ); break;
        case 0x1C:
            if( par == 4 )
                frozen = false;
            else if( !frozen )
            {
                frozenValues = measuredValues();
                frozen = true;
            }
            data = measuredValues();
            break;
        case 0x60: data = statusBlock(); break;
        case 0x64: data = message( par ); break;
        default: data = words( 1 ); break;
        }
        return new ParameterDataBlock( 0xE1, request.subCommand, data );
    }

    /**
     * Serves one connection until it closes.
     */
    public void serve( InputStream in, OutputStream out ) throws IOException
    {
        DataInputStream din = new DataInputStream( in );
        for( ;; )
        {
            int stx = din.read();
            if( stx < 0 )
                return;
            if( stx != 2 )
                continue;
            int lo = din.readUnsignedByte(), hi = din.readUnsignedByte();
            byte[] frame = new byte[lo + 256 * hi + 6];
            frame[0] = 2;
            frame[1] = (byte)lo;
            frame[2] = (byte)hi;
            din.readFully( frame, 3, frame.length - 3 );
            try
            {
                ParameterDataBlock request = new ParameterDataBlock( 0, 0 );
                request.readFromBoxStream( frame );
                out.write( answer( request ).writeToBoxStream() );
                out.flush();
            }
            catch( Wga3Exception e )
            {
                System.out.println( "WGA3 box: bad frame: " + e.getMessage() );
            }
        }
    }

    private void serveInThread( InputStream in, OutputStream out, AutoCloseable connection )
    {
        new Thread( () -> {
            try
            {
                serve( in, out );
            }
            catch( IOException e )
            {
                System.out.println( "WGA3 box: connection ended: " + e.getMessage() );
            }
            finally
            {
                try
                {
                    connection.close();
                }
                catch( Exception e )
                {
                }
            }
        } ).start();
    }

    public static void main( String[] args ) throws Exception
    {
        Properties props = new Properties();
        try( FileInputStream in = new FileInputStream( args[0] ) )
        {
            props.load( in );
        }
        Wga3Box box = new Wga3Box( props );
        String port = System.getProperty( "wga3.usb.port" );
        if( port != null )
        {
            ServerSocket server = new ServerSocket( Integer.parseInt( port ), 5, InetAddress.getLoopbackAddress() );
            new Thread( () -> {
                try
                {
                    for( ;; )
                    {
                        Socket s = server.accept();
                        box.serveInThread( s.getInputStream(), s.getOutputStream(), s );
                    }
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            } ).start();
            System.out.println( "WGA3 box: USB on port " + port );
        }
        if( System.getProperty( "bluecove.deviceAddress" ) != null )
        {
            StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + new UUID( 0x1101 ) + ";name=WGA3" );
            System.out.println( "WGA3 box: Bluetooth " + System.getProperty( "bluecove.deviceAddress" ) );
            for( ;; )
            {
                StreamConnection c = notifier.acceptAndOpen();
                box.serveInThread( c.openInputStream(), c.openOutputStream(), c::close );
            }
        }
    }
}
