/*
 * Starts the BlueCove emulator server and device main classes as child JVMs for tests. device
 * writes the given properties to a temporary file and makes sure the emulator answers on port
 * 8090. It then launches the main class and waits until a line of its output contains "Bluetooth".
 * Every child is recorded in one list that a shutdown hook kills when the test JVM exits.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the BlueCove emulator server (when none runs) and device stand-ins in
 * child processes, and ends them when the tests end.
 */
public class Devices
{
    private static final List<Process> processes = new ArrayList<>();

    static
    {
        // Force-kills every child at JVM exit so that device processes do not outlive the tests.
        Runtime.getRuntime().addShutdownHook( new Thread( () -> processes.forEach( Process::destroyForcibly ) ) );
    }

    private static Process start( String ready, String... args ) throws Exception
    {
        // Uses the running JVM's java executable and class path, so the child sees the test
        // classes and libraries.
        List<String> cmd = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ) ) );
        cmd.addAll( List.of( args ) );
        // Merging stderr into stdout lets one reader thread see all of the output. Draining it
        // also keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        processes.add( p );
        CountDownLatch started = new CountDownLatch( 1 );
        // Echoes each line with a prefix and keeps draining until the child exits. The latch opens
        // on the first line that contains ready.
        new Thread( () -> {
            try( BufferedReader r = new BufferedReader( new InputStreamReader( p.getInputStream() ) ) )
            {
                for( String line; (line = r.readLine()) != null; )
                {
                    System.out.println( "[device] " + line );
                    if( ready != null && line.contains( ready ) )
                        started.countDown();
                }
            }
            catch( IOException e )
            {
            }
        } ).start();
        // With ready null this returns at once. Otherwise it waits up to 30 seconds for the ready
        // line.
        if( ready != null && !started.await( 30, TimeUnit.SECONDS ) )
            throw new IllegalStateException( "device did not start: " + cmd );
        return p;
    }

    public static synchronized void emulator() throws Exception
    {
        // A successful connect means an emulator is already listening, and it is reused.
        try( Socket s = new Socket( "localhost", 8090 ) )
        {
            return;
        }
        catch( IOException notRunning )
        {
            start( null, "com.intel.bluetooth.emu.EmuServer" );
            // Polls up to 50 times, 200 ms apart, which is about 10 seconds. If it never answers,
            // the method returns quietly.
            for( int i = 0; i < 50; i++ )
            {
                try( Socket s = new Socket( "localhost", 8090 ) )
                {
                    return;
                }
                catch( IOException e )
                {
                    Thread.sleep( 200 );
                }
            }
        }
    }

    /**
     * Writes the properties to a file and starts the device's main class on it.
     */
    public static Process device( String mainClass, String address, int usbPort, String... properties ) throws Exception
    {
        emulator();
        // The file is removed at JVM exit. Its path goes to the device's main class as its last
        // argument.
        File f = File.createTempFile( "device", ".properties" );
        f.deleteOnExit();
        try( FileWriter w = new FileWriter( f ) )
        {
            for( String line : properties )
                w.write( line + "\n" );
        }
        // The system properties select the emulator stack, the device's Bluetooth address and its
        // wga3.usb.port value.
        return start( "Bluetooth", "-Dbluecove.stack=emulator", "-Dbluecove.deviceAddress=" + address,
                "-Dwga3.usb.port=" + usbPort, mainClass, f.getPath() );
    }
}
