/*
 * Stand-in for JNIWrapper (not served): a native function. Instead of calling Windows it answers
 * the SetupApi and Kernel32 functions that wga3.Wga3Communication calls, the way Windows does for
 * the box's USB driver: overlapped I/O with events, wait timeouts, GetOverlappedResult by the
 * OVERLAPPED's event. The device is present while a TCP connection to localhost on the port of
 * the system property "wga3.usb.port" succeeds; its pipes \PIPE00 (write) and \PIPE01 (read)
 * carry bytes over one such connection.
 */
package com.jniwrapper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class Function
{
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_INVALID_HANDLE = 6;
    private static final int ERROR_GEN_FAILURE = 31;
    private static final int ERROR_INSUFFICIENT_BUFFER = 122;
    private static final int ERROR_NO_MORE_ITEMS = 259;
    private static final int ERROR_IO_INCOMPLETE = 996;
    private static final int ERROR_IO_PENDING = 997;
    private static final long WAIT_TIMEOUT = 0x102;
    private static final long INVALID_HANDLE_VALUE = 0xffffffffL;
    private static final String DEVICE_PATH = "\\\\?\\usb#wga3#0001";

    /** One connection to the device, shared by its two pipes. */
    private static class Connection
    {
        Socket socket;
        int users;
    }

    /** An open file handle: the device itself (no connection) or one of its pipes. */
    private static class Handle
    {
        Connection connection;
        boolean readPipe;
    }

    /** A pending or finished overlapped operation, found by its OVERLAPPED's event. */
    private static class Operation
    {
        Handle handle;
        byte[] buffer;
        int count;
        int error;
        boolean done;
    }

    private static long nextHandle = 0x100;
    private static final Map<Long, Handle> handles = new HashMap<>();
    private static final Map<Long, Operation> events = new HashMap<>();
    private static final Map<String, Connection> connections = new HashMap<>();

    private final String library;
    private final String name;

    Function( String library, String name )
    {
        this.library = library;
        this.name = name;
    }

    public long invoke( Parameter result, Parameter argument )
    {
        return invoke( result, new Parameter[] { argument } );
    }

    /**
     * Calls the function and returns its last error (0 on success).
     */
    public long invoke( Parameter result, Parameter[] args )
    {
        synchronized( Function.class )
        {
            switch( this.name )
            {
            case "SetupDiGetClassDevsW":
            // Both calls always succeed and ignore every argument, so an event's manual-reset and
            // initial-state flags have no effect here, unlike on Windows.
            case "CreateEventW":
                long handle = nextHandle++;
                if( this.name.equals( "CreateEventW" ) )
                    events.put( handle, null );
                ((UInt32)result).setValue( handle );
                return 0;
            case "SetupDiEnumDeviceInterfaces":
                // Unlike Windows, the device set holds only one interface, at index 0, and only
                // while a TCP connection to the port in wga3.usb.port can be opened.
                boolean present = ((UInt32)args[3]).getValue() == 0 && devicePresent();
                return result( result, present, present ? 0 : ERROR_NO_MORE_ITEMS );
            case "SetupDiGetDeviceInterfaceDetailW":
                ((UInt32)target( args[4] )).setValue( 4 + 2 * (DEVICE_PATH.length() + 1) );
                Structure detail = (Structure)target( args[2] );
                if( detail == null )
                    return result( result, false, ERROR_INSUFFICIENT_BUFFER );
                PrimitiveArray path = (PrimitiveArray)detail.members[1];
                for( int i = 0; i < DEVICE_PATH.length() && i < path.getElementCount(); i++ )
                    ((UnicodeChar)path.getElement( i )).value = DEVICE_PATH.charAt( i );
                return result( result, true, 0 );
            case "SetupDiDestroyDeviceInfoList":
            case "CancelIo":
                if( this.name.equals( "CancelIo" ) )
                    cancel( handles.get( value( args[0] ) ) );
                return result( result, true, 0 );
            case "CreateFileW":
                return createFile( (UInt32)result, ((UnicodeString)target( args[0] )).getValue() );
            case "CloseHandle":
                // CloseHandle reports success even for a handle that is not open, where Windows
                // fails with ERROR_INVALID_HANDLE; event handles are never removed from events.
                close( handles.remove( value( args[0] ) ) );
                return result( result, true, 0 );
            case "ResetEvent":
                long event = value( args[0] );
                if( !events.containsKey( event ) )
                    return result( result, false, ERROR_INVALID_HANDLE );
                events.put( event, null );
                return result( result, true, 0 );
            case "WriteFile":
            case "ReadFile":
                return transfer( (IntBool)result, args );
            case "WaitForSingleObject":
                return waitFor( (UInt32)result, value( args[0] ), value( args[1] ) );
            case "GetOverlappedResult":
                // The wait flag in args[3] is ignored, so an unfinished operation gives
                // ERROR_IO_INCOMPLETE at once, where Windows would block until it completes.
                Operation op = events.get( eventOf( args[1] ) );
                if( op == null || !op.done )
                    return result( result, false, op == null ? ERROR_INVALID_HANDLE : ERROR_IO_INCOMPLETE );
                if( op.error != 0 )
                    return result( result, false, op.error );
                ((UInt32)target( args[2] )).setValue( op.count );
                return result( result, true, 0 );
            default:
                throw new UnsatisfiedLinkError( this.library + "." + this.name );
            }
        }
    }

    private static Parameter target( Parameter p )
    {
        return p instanceof Pointer ? ((Pointer)p).target : p;
    }

    private static long value( Parameter p )
    {
        return ((UInt32)p).getValue();
    }

    /** The OVERLAPPED's event is its last member. */
    private static long eventOf( Parameter overlapped )
    {
        Structure s = (Structure)target( overlapped );
        return value( s.members[s.members.length - 1] );
    }

    private static long result( Parameter result, boolean ok, int error )
    {
        if( result instanceof IntBool )
            ((IntBool)result).value = ok;
        return error;
    }

    private static Socket connect() throws IOException
    {
        String port = System.getProperty( "wga3.usb.port" );
        if( port == null )
            throw new IOException( "no device" );
        return new Socket( "localhost", Integer.parseInt( port ) );
    }

    private static boolean devicePresent()
    {
        try
        {
            connect().close();
            return true;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    private static long createFile( UInt32 result, String fileName )
    {
        Handle handle = new Handle();
        if( fileName.startsWith( DEVICE_PATH ) && (fileName.endsWith( "PIPE00" ) || fileName.endsWith( "PIPE01" )) )
        {
            Connection connection = connections.get( DEVICE_PATH );
            if( connection == null )
            {
                connection = new Connection();
                try
                {
                    connection.socket = connect();
                }
                catch( IOException e )
                {
                    result.setValue( INVALID_HANDLE_VALUE );
                    return ERROR_FILE_NOT_FOUND;
                }
                connections.put( DEVICE_PATH, connection );
            }
            connection.users++;
            handle.connection = connection;
            handle.readPipe = fileName.endsWith( "PIPE01" );
        }
        else if( !fileName.equals( DEVICE_PATH ) || !devicePresent() )
        {
            result.setValue( INVALID_HANDLE_VALUE );
            return ERROR_FILE_NOT_FOUND;
        }
        long h = nextHandle++;
        handles.put( h, handle );
        result.setValue( h );
        return 0;
    }

    /** Drops the handle's pending operations; their events stay valid, as with CancelIo. */
    private static void cancel( Handle handle )
    {
        events.replaceAll( ( event, op ) -> op != null && op.handle == handle && !op.done ? null : op );
    }

    private static void close( Handle handle )
    {
        if( handle == null || handle.connection == null )
            return;
        cancel( handle );
        if( --handle.connection.users == 0 )
        {
            connections.remove( DEVICE_PATH );
            try
            {
                handle.connection.socket.close();
            }
            catch( IOException e )
            {
            }
        }
    }

    /**
     * WriteFile sends at once and completes its operation; ReadFile leaves its operation pending
     * until a wait on its event receives the data.
     */
    private long transfer( IntBool result, Parameter[] args )
    {
        Handle handle = handles.get( value( args[0] ) );
        boolean read = this.name.equals( "ReadFile" );
        if( handle == null || handle.connection == null || handle.readPipe != read )
            return result( result, false, ERROR_INVALID_HANDLE );
        Operation op = new Operation();
        op.handle = handle;
        op.buffer = ((PrimitiveArray)target( args[1] )).getBytes();
        op.count = (int)value( args[2] );
        if( !read )
        {
            try
            {
                handle.connection.socket.getOutputStream().write( op.buffer, 0, op.count );
            }
            catch( IOException e )
            {
                return result( result, false, ERROR_GEN_FAILURE );
            }
            op.done = true;
        }
        events.put( eventOf( args[4] ), op );
        return result( result, false, ERROR_IO_PENDING );
    }

    private static long waitFor( UInt32 result, long event, long timeout )
    {
        Operation op = events.get( event );
        result.setValue( 0 );
        // Unlike Windows, where an overlapped read proceeds on its own, a pending read takes bytes
        // from the socket only during a wait on its event. Until such a wait, GetOverlappedResult
        // reports ERROR_IO_INCOMPLETE even if data has arrived.
        if( op != null && !op.done )
        {
            Socket socket = op.handle.connection.socket;
            try
            {
                socket.setSoTimeout( (int)Math.max( 1, timeout ) );
                int n = socket.getInputStream().read( op.buffer, 0, op.count );
                if( n < 0 )
                    op.error = ERROR_GEN_FAILURE;
                else
                {
                    // a transfer ends with the bytes that arrived together
                    Thread.sleep( 5 );
                    while( n < op.count && socket.getInputStream().available() > 0 )
                        n += socket.getInputStream().read( op.buffer, n, op.count - n );
                    op.count = n;
                }
            }
            catch( SocketTimeoutException e )
            {
                result.setValue( WAIT_TIMEOUT );
                return 0;
            }
            catch( IOException | InterruptedException e )
            {
                op.error = ERROR_GEN_FAILURE;
            }
            op.done = true;
        }
        else if( op == null )
        {
            try
            {
                Thread.sleep( timeout );
            }
            catch( InterruptedException e )
            {
            }
            result.setValue( WAIT_TIMEOUT );
        }
        return 0;
    }
}
