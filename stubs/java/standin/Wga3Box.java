/*
 * Device stand-in for the WGA3 box (not the box's firmware): it answers the project's
 * request frames (wga3.ParameterDataBlock, group 0xE1) with the answer layouts that the wga3
 * classes parse, over Bluetooth (BlueCove emulator, btspp channel 1) and over the TCP port that
 * the com.jniwrapper USB stand-in connects to, and on a serial line (-Dwga3.serial). Its readings
 * and states come from the properties file named on its command line; see wga3box.properties
 * beside this folder.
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
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import wga3.BPara;
import wga3.CfgPara;
import wga3.DrehPara;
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

    // test gas, flushing, rpm/temperature measuring
    private int pruefgasStatus;
    private boolean flushing;
    private boolean rpmTemp;
    private boolean leakRequired;

    // parameters: what was set, else the file's starting values
    private final Map<Integer, byte[]> parameters = new HashMap<>();
    private final Map<Integer, byte[]> cfg = new HashMap<>();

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
        parameters.put( 0x40, words( ints( "drehpara", 4 ) ) );
        parameters.put( 0x70, words( ints( "drehzahlpara", 4 ) ) );
        byte[] bpara = new byte[12];
        for( int i = 0; i < 4; i++ )
            Wga3Tools.shortToByteArray( bpara, 2 * i, (short)ints( "bpara", 4 )[i] );
        parameters.put( 0x42, bpara );
        parameters.put( 0x45, words( num( "kanalmode", 1 ) ) );
        parameters.put( 0x46, props.getProperty( "date", "" ).getBytes() );
        parameters.put( 0x48, props.getProperty( "time", "" ).getBytes() );
        parameters.put( 0x4B, words( num( "hclimit", 1 ) ) );
        parameters.put( 0x4E, words( num( "printer", 1 ) ) );
        parameters.put( 0x75, props.getProperty( "leaktest.date", "" ).getBytes() );
    }

    /** A list of numbers from the file, separated by commas. */
    private int[] ints( String key, int count )
    {
        int[] result = new int[count];
        String[] parts = props.getProperty( key, "" ).split( "," );
        for( int i = 0; i < count && i < parts.length; i++ )
            result[i] = parts[i].trim().isEmpty() ? 0 : Integer.parseInt( parts[i].trim() );
        return result;
    }

    /** Configuration parameter nr: what was set, else cfg.nr=typ;wert;nWert from the file. */
    private byte[] cfgPara( int nr ) throws Wga3Exception
    {
        byte[] data = cfg.get( nr );
        if( data != null )
            return data;
        String[] v = (props.getProperty( "cfg." + nr, "0;;0" ) + ";;").split( ";", -1 );
        data = new byte[48];
        CfgPara p = new CfgPara( data );
        p.nr = nr;
        p.typ = Integer.parseInt( v[0].trim() );
        p.wert = v[1];
        p.nWert = Integer.parseInt( v[2].trim().isEmpty() ? "0" : v[2].trim() );
        return p.createSerializedData();
    }

    /** Software versions of a part: softversion.teil=version;date;time from the file. */
    private byte[] softwareVersion( int teil )
    {
        String[] v = (props.getProperty( "softversion." + teil, "0;;" ) + ";;").split( ";", -1 );
        byte[] data = new byte[2 + 36];
        Wga3Tools.wordToByteArray( data, 0, teil );
        Wga3Tools.intToByteArray( data, 2, Integer.parseInt( v[0].trim() ) );
        Wga3Tools.stringToByteArrayAnsi( data, 6, 12, v[1] );
        Wga3Tools.stringToByteArrayAnsi( data, 18, 12, v[2] );
        return data;
    }

    private static boolean valid( String pattern, String value, boolean date )
    {
        try
        {
            DateTimeFormatter f = DateTimeFormatter.ofPattern( pattern ).withResolverStyle( ResolverStyle.STRICT );
            if( date )
                LocalDate.parse( value, f );
            else
                LocalTime.parse( value, f );
            return true;
        }
        catch( RuntimeException e )
        {
            return false;
        }
    }

    /**
     * Stores a set value, or refuses it: the box takes rpm sources 0 to 4 only, no negative test
     * gas values, and only real dates and times.
     */
    private byte[] set( int command, byte[] data ) throws Wga3Exception
    {
        boolean ok;
        String text = Wga3Tools.byteArrayToStringAnsi( data, 0, data.length );
        switch( command )
        {
        case 0x40:
        case 0x70: ok = new DrehPara( data ).erfassungSystem <= 4; break;
        case 0x42:
            BPara b = new BPara( data );
            ok = b.pruefgasCo >= 0 && b.pruefgasCo2 >= 0 && b.pruefgasPropan >= 0 && b.pruefgasO2 >= 0;
            break;
        case 0x46:
        case 0x75: ok = valid( "dd.MM.uuuu", text, true ); data = text.getBytes(); break;
        case 0x48: ok = valid( "HH:mm:ss", text, false ); data = text.getBytes(); break;
        default: ok = true; break;
        }
        if( ok )
            parameters.put( command, data );
        return words( ok ? 0 : 1 );
    }

    private byte[] pruefgas( int command ) throws Wga3Exception
    {
        switch( command & 0x0f )
        {
        case 1: pruefgasStatus = 1 << 8; break;
        case 2: pruefgasStatus = 2; break;
        case 4: pruefgasStatus = pruefgasStatus == 1 << 8 ? 4 : pruefgasStatus; break;
        default: break;
        }
        BPara gas = new BPara( parameters.get( 0x42 ) );
        byte[] d = new byte[20];
        Wga3Tools.wordToByteArray( d, 0, pruefgasStatus );
        if( pruefgasStatus == 4 )
        {
            Wga3Tools.shortToByteArray( d, 2, (short)gas.pruefgasCo );
            Wga3Tools.shortToByteArray( d, 4, (short)gas.pruefgasCo2 );
            Wga3Tools.shortToByteArray( d, 6, (short)gas.pruefgasO2 );
            Wga3Tools.shortToByteArray( d, 8, (short)gas.pruefgasPropan );
        }
        return d;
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

    /** Global status word: bit 0 messages present, bit 1 rpm/temperature running, bit 2 test gas running, bit 3 frozen. */
    private int status()
    {
        return (messages.isEmpty() ? 0 : 1) | (rpmTemp ? 2 : 0) | (pruefgasStatus == 1 << 8 ? 4 : 0) | (frozen ? 8 : 0);
    }

    /** Measuring-bench status word (bit numbers as wga3.DetailsBStatus reads them). */
    private int bStatus()
    {
        int b = num( "bstatus", 0 ) & ~(1 << 8);
        if( leakRequired )
            b |= 1 << 3;
        if( flushing )
            b |= 1 << 11;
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
        if( rpmTemp )
        {
            Wga3Tools.shortToByteArray( d, 10, (short)num( "rpm", 1 ) );
            Wga3Tools.shortToByteArray( d, 12, (short)num( "temperature", 10 ) );
        }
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
        return words( leakStatus, remaining, 0, 0, 0 );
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
    public synchronized ParameterDataBlock answer( ParameterDataBlock request ) throws Wga3Exception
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
        case 0x1A: data = pruefgas( par ); break;
        case 0x1B:
            flushing = par == 1 || (flushing && par == 0);
            data = statusBlock();
            break;
        case 0x40: case 0x42: case 0x45: case 0x46: case 0x48: case 0x4B: case 0x4E: case 0x70: case 0x75:
            data = set( request.subCommand, request.data );
            break;
        case 0x4A:
            CfgPara p = new CfgPara( request.data );
            cfg.put( p.nr, request.data );
            data = words( 0 );
            break;
        case 0x61: data = parameters.get( 0x40 ); break;
        case 0x71: data = parameters.get( 0x70 ); break;
        case 0x62: case 0x65: case 0x66: case 0x68: case 0x6B:
            data = parameters.get( request.subCommand - 0x20 );
            break;
        case 0x6F: data = parameters.get( 0x4E ); break;
        case 0x74: data = parameters.get( 0x75 ); break;
        case 0x6A: data = cfgPara( par ); break;
        case 0x6E: data = softwareVersion( par ); break;
        case 0x60: data = statusBlock(); break;
        case 0x64: data = message( par ); break;
        case 0x72:
            rpmTemp = par == 1;
            data = statusBlock();
            break;
        case 0x73: data = measuredValues(); break;
        case 0x76: case 0x77:
            leakRequired = request.subCommand == 0x76;
            data = words( 0 );
            break;
        case 0xF0:
            Meldungen m = new Meldungen( request.data );
            if( m.mNr != 0 )
                messages.add( m );
            data = words( m.mNr != 0 ? 0 : 1 );
            break;
        case 0x1E: case 0xF2: case 0xFE: data = words( 0 ); break;
        default: data = words( 1 ); break;
        }
        return new ParameterDataBlock( 0xE1, request.subCommand, data );
    }

    /** Reads the rest of a block whose STX has been read. */
    public static ParameterDataBlock readBlock( DataInputStream din ) throws IOException, Wga3Exception
    {
        int lo = din.readUnsignedByte(), hi = din.readUnsignedByte();
        byte[] frame = new byte[lo + 256 * hi + 6];
        frame[0] = 2;
        frame[1] = (byte)lo;
        frame[2] = (byte)hi;
        din.readFully( frame, 3, frame.length - 3 );
        ParameterDataBlock block = new ParameterDataBlock( 0, 0 );
        block.readFromBoxStream( frame );
        return block;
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
            try
            {
                out.write( answer( readBlock( din ) ).writeToBoxStream() );
                out.flush();
            }
            catch( Wga3Exception e )
            {
                System.out.println( "WGA3 box: bad frame: " + e.getMessage() );
            }
        }
    }

    /**
     * Update mode: the box as the update client of wga3.Wga3UpdateServer. It dials in with AT
     * lines, logs in, reads the file update.file block by block, writes it to update.out, and then
     * (also when the file is refused) keeps the line alive with AT until the PC closes it.
     */
    public void update( InputStream in, OutputStream out ) throws IOException, InterruptedException, Wga3Exception
    {
        java.util.concurrent.BlockingQueue<Object> received = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread( () -> {
            try
            {
                DataInputStream din = new DataInputStream( in );
                for( int b; (b = din.read()) >= 0; )
                {
                    if( b == 2 )
                        received.add( readBlock( din ) );
                    else if( b != '\r' && b != '\n' )
                    {
                        StringBuilder line = new StringBuilder().append( (char)b );
                        while( (b = din.read()) >= 0 && b != '\r' && b != '\n' )
                            line.append( (char)b );
                        received.add( line.toString() );
                    }
                }
            }
            catch( IOException | Wga3Exception e )
            {
            }
            received.add( "" );
        } );
        reader.setDaemon( true );
        reader.start();
        for( String at : new String[] { "AT", "ATZ", "ATE0", "ATD" + props.getProperty( "update.number", "0" ) } )
        {
            Object answer = request( out, received, at.getBytes(), 5 );
            if( "".equals( answer ) )
                return;
            System.out.println( "WGA3 box: " + at + " -> " + answer );
        }
        String login = props.getProperty( "update.login", "4711|1.0|UPDATE|WGA3|1|1|DE" );
        Object answer = request( out, received, new ParameterDataBlock( 0x14, 0, login.getBytes() ).writeToBoxStream(), 5 );
        System.out.println( "WGA3 box: login -> " + (answer instanceof ParameterDataBlock ? "answered" : answer) );
        String name = props.getProperty( "update.file" );
        answer = request( out, received, new ParameterDataBlock( 0x3C, 0, name.getBytes() ).writeToBoxStream(), 5 );
        if( !(answer instanceof ParameterDataBlock) )
            System.out.println( "WGA3 box: open " + name + " refused" );
        else
        {
            int size = Wga3Tools.byteArrayToInt( ((ParameterDataBlock)answer).data, 0 );
            int block = num( "update.block", 1 );
            java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
            for( int address = 0; address < size; address += block )
            {
                byte[] par = new byte[6];
                Wga3Tools.intToByteArray( par, 0, address );
                Wga3Tools.wordToByteArray( par, 4, Math.min( block, size - address ) );
                ParameterDataBlock data = (ParameterDataBlock)request( out, received, new ParameterDataBlock( 0x58, 0, par ).writeToBoxStream(), 5 );
                file.write( data.data, 6, Wga3Tools.byteArrayToWord( data.data, 4 ) );
            }
            request( out, received, new ParameterDataBlock( 0x3D, 0 ).writeToBoxStream(), 5 );
            try( java.io.FileOutputStream f = new java.io.FileOutputStream( props.getProperty( "update.out" ) ) )
            {
                file.writeTo( f );
            }
            System.out.println( "WGA3 box: received " + name + ", " + file.size() + " of " + size + " bytes, written to " + props.getProperty( "update.out" ) );
        }
        while( !"".equals( request( out, received, "AT".getBytes(), 1 ) ) )
            Thread.sleep( 1000 );
    }

    /** Sends a request (an AT line gets CR LF) and waits for its answer: null when none comes in time. */
    private static Object request( OutputStream out, java.util.concurrent.BlockingQueue<Object> received, byte[] request, int seconds ) throws IOException, InterruptedException
    {
        out.write( request );
        if( request[0] != 2 )
            out.write( "\r\n".getBytes() );
        out.flush();
        Object answer = received.poll( seconds, java.util.concurrent.TimeUnit.SECONDS );
        if( "".equals( answer ) )
            received.add( answer );
        return answer;
    }

    private void serveInThread( InputStream in, OutputStream out, AutoCloseable connection )
    {
        new Thread( () -> {
            try
            {
                if( props.getProperty( "update.file" ) != null )
                    update( in, out );
                else
                    serve( in, out );
            }
            catch( IOException | InterruptedException | Wga3Exception e )
            {
                System.out.println( "WGA3 box: connection ended: " + e.getMessage() );
            }
            finally
            {
                try
                {
                    in.close(); // the link ends once the connection and both streams are closed
                    out.close();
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
        String serial = System.getProperty( "wga3.serial" );
        if( serial != null )
        {
            com.fazecast.jSerialComm.SerialPort line = com.fazecast.jSerialComm.SerialPort.getCommPort( serial );
            if( !line.openPort() )
                throw new IOException( "cannot open " + serial );
            line.setComPortTimeouts( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0 );
            box.serveInThread( line.getInputStream(), line.getOutputStream(), line::closePort );
            System.out.println( "WGA3 box: serial line " + serial );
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
