/*
 * Drives Wga3UpdateServer from the box side. connect opens the server's USB link to a local
 * ServerSocket named by the wga3.usb.port property, and request writes raw bytes and reads back
 * either an ASCII line or a block decoded by Wga3Box.readBlock. The tests follow the session
 * order: AT and ATD handshake, login with command 0x14, open with 0x3C, reads with 0x58 and close
 * with 0x3D. They also check that each refused request gets no answer at all.
 */
package wga3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Wga3Box;

/**
 * Wga3UpdateServer on the USB stand-in, with this test as the box's update client.
 */
class Wga3UpdateServerTest
{
    @TempDir
    File dir;
    Wga3UpdateServer server;
    Socket box;
    DataInputStream in;
    OutputStream out;

    @BeforeEach
    void connect() throws Exception
    {
        // Port 0 lets the system pick a free port, which reaches openWga3_USB through the system
        // property.
        ServerSocket pipe = new ServerSocket( 0 );
        System.setProperty( "wga3.usb.port", "" + pipe.getLocalPort() );
        File work = new File( dir, "work" );
        work.mkdir();
        server = new Wga3UpdateServer( work.getPath() + File.separator );
        server.openWga3_USB();
        pipe.setSoTimeout( 500 );
        try
        {
            // Accepts until no new connection comes for 500 ms, so box holds the last connection
            // made and the timeout is the normal way out of the loop.
            for( ;; )
                box = pipe.accept();
        }
        catch( SocketTimeoutException e )
        {
            pipe.close();
        }
        // The 1.5 s read timeout is what turns an unanswered request into null in request.
        box.setSoTimeout( 1500 );
        in = new DataInputStream( box.getInputStream() );
        out = box.getOutputStream();
        server.startServer();
    }

    @AfterEach
    void close() throws Exception
    {
        server.stopServer();
        server.closeWga3();
        box.close();
    }

    /** Sends a request and returns the answer block or line, or null when none comes. */
    Object request( byte[] request ) throws Exception
    {
        out.write( request );
        out.flush();
        try
        {
            // A first byte of 2 marks a block; anything else starts an ASCII line read up to the
            // newline, and trim drops the carriage return before it.
            int b = in.read();
            if( b != 2 )
            {
                StringBuilder line = new StringBuilder().append( (char)b );
                while( (b = in.read()) != '\n' )
                    line.append( (char)b );
                return line.toString().trim();
            }
            return Wga3Box.readBlock( in );
        }
        catch( SocketTimeoutException e )
        {
            // A timeout on any read, including one in the middle of a line, yields null, which the
            // tests treat as no answer.
            return null;
        }
    }

    byte[] block( int command, byte[] data ) throws Exception
    {
        return new ParameterDataBlock( command, 0, data ).writeToBoxStream();
    }

    byte[] read( int address, int count ) throws Exception
    {
        // Six parameter bytes: the start address as an int at offset 0 and the byte count as a
        // word at 4, so read(1000, 1000) asks for bytes 1000 to 1999.
        byte[] par = new byte[6];
        Wga3Tools.intToByteArray( par, 0, address );
        Wga3Tools.wordToByteArray( par, 4, count );
        return block( 0x58, par );
    }

    byte[] login() throws Exception
    {
        // The fourth field of this login string comes back as geraeteName, as the first test
        // checks.
        return block( 0x14, "4711|1.0|UPDATE|WGA3|1|1|DE".getBytes() );
    }

    @Test
    void aFileLargerThanOneBlockArrivesWhole() throws Exception
    {
        byte[] content = new byte[2500];
        new Random( 1 ).nextBytes( content );
        Files.write( new File( dir, "work/app.bin" ).toPath(), content );

        assertEquals( "OK", request( "AT\r\n".getBytes() ) );
        assertEquals( "CONNECT", request( "ATD123\r\n".getBytes() ) );
        assertEquals( 0x14, ((ParameterDataBlock)request( login() )).subCommand );
        assertEquals( "WGA3", server.getClientAnmeldeDaten().geraeteName );
        ParameterDataBlock open = (ParameterDataBlock)request( block( 0x3C, "app.bin".getBytes() ) );
        // The open answer carries the file length in its first four bytes.
        assertEquals( 2500, Wga3Tools.byteArrayToInt( open.data, 0 ) );
        byte[] received = new byte[2500];
        // Reads go in 1000-byte steps: addresses 0, 1000 and 2000 with counts 1000, 1000 and 500,
        // so the last read ends exactly at 2500.
        for( int address = 0; address < 2500; address += 1000 )
        {
            ParameterDataBlock data = (ParameterDataBlock)request( read( address, Math.min( 1000, 2500 - address ) ) );
            // Each data answer echoes the address at offset 0 and the count as a word at 4,
            // followed by the bytes from offset 6.
            assertEquals( address, Wga3Tools.byteArrayToInt( data.data, 0 ) );
            System.arraycopy( data.data, 6, received, address, Wga3Tools.byteArrayToWord( data.data, 4 ) );
        }
        assertArrayEquals( content, received );
        assertEquals( 0x3D, ((ParameterDataBlock)request( block( 0x3D, new byte[0] ) )).subCommand );
    }

    @Test
    void refusedRequestsGetNoAnswer() throws Exception
    {
        // a.bin lies inside the work folder and secret.bin one level above it, which the ../
        // request below targets.
        Files.write( new File( dir, "work/a.bin" ).toPath(), new byte[100] );
        Files.write( new File( dir, "secret.bin" ).toPath(), new byte[100] );
        // The order of these requests matters: this open fails because no login has happened yet,
        // and the same open succeeds once logged in.
        assertNull( request( block( 0x3C, "a.bin".getBytes() ) ), "not logged in" );
        assertNull( request( "HELLO\r\n".getBytes() ), "unknown ASCII request" );
        request( login() );
        assertNull( request( read( 0, 10 ) ), "no file open" );
        assertNull( request( block( 0x3D, new byte[0] ) ), "no file open" );
        assertNull( request( block( 0x3C, "../secret.bin".getBytes() ) ), "outside the work folder" );
        request( block( 0x3C, "a.bin".getBytes() ) );
        assertNull( request( block( 0x3C, "a.bin".getBytes() ) ), "already open" );
        // 95 plus 10 runs to 105, past the 100-byte file, while 90 plus 10 ends exactly at 100 and
        // gets all 10 bytes.
        assertNull( request( read( 95, 10 ) ), "block outside the file" );
        assertEquals( 10, Wga3Tools.byteArrayToWord( ((ParameterDataBlock)request( read( 90, 10 ) )).data, 4 ) );
        assertNull( request( block( 0x22, new byte[0] ) ), "unknown command" );
    }

    @Test
    void startTwiceAndStopWhenNotRunning() throws Exception
    {
        // The pause lets the server started in connect get running before the second start is
        // tried.
        Thread.sleep( 200 );
        assertEquals( Wga3Exception.ERR_SERVER_ALREADY_RUNNING, assertThrows( Wga3Exception.class, server::startServer ).getErrCode() );
        // This second server is never started, so stopping it has to fail.
        Wga3UpdateServer idle = new Wga3UpdateServer( "" );
        assertEquals( Wga3Exception.ERR_SERVER_NOT_RUNNING, assertThrows( Wga3Exception.class, idle::stopServer ).getErrCode() );
    }
}
