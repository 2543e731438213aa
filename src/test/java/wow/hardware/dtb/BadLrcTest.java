/*
 * Runs DTBComm.openCommunication and getVersion over Board, a SerialCommunicationDriver that
 * answers from an in-memory queue inside the write call itself. Bytes that do not start with 2 are
 * echoed back. Each request frame queues one reply frame for its function, and two for
 * GET_VERSION, the first of which has its lrc off by one.
 */
package wow.hardware.dtb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import wow.basic.communication.SerialCommunicationDriver;
import wow.basic.communication.SerialPortInfo;

/**
 * DTBComm drops a frame whose lrc is wrong: a board that answers GET_VERSION first with a
 * corrupted frame and then with a good one is read as the good one.
 */
class BadLrcTest
{
    /** A board on an in-memory line: echoes the synchronisation and answers a few functions. */
    public static class Board implements SerialCommunicationDriver
    {
        /**
         * A LinkedBlockingQueue of byte values 0 to 255: write fills it with replies and read
         * drains it.
         */
        final LinkedBlockingQueue<Integer> line = new LinkedBlockingQueue<>();

        void frame( int function, boolean goodLrc, int... data )
        {
            // Layout: start byte 2 at index 0, data length + 2 at 3, 0x80 at 4, the function at 5,
            // data from 6 and the lrc last, with bytes 1 and 2 left at 0. The lrc is the low byte
            // of 0x80 + function + all data, so for data 1, 0, 0 it is (0x81 + function) & 0xff,
            // and the bad frame gets one more.
            int lrc = 0x80 + function;
            int[] f = new int[data.length + 7];
            f[0] = 2;
            f[3] = data.length + 2;
            f[4] = 0x80;
            f[5] = function;
            for( int i = 0; i < data.length; i++ )
                lrc += f[6 + i] = data[i];
            f[f.length - 1] = (lrc + (goodLrc ? 0 : 1)) & 0xff;
            for( int b : f )
                line.add( b );
        }

        public void write( byte[] data, int timeout )
        {
            // A request frame starts with 2 and carries its function at index 4; any other bytes
            // are answered by sending them straight back.
            if( data[0] != 2 )
                for( byte b : data )
                    line.add( b & 0xff );
            else if( data[4] == DTBComm.GET_VERSION )
            {
                // The corrupt frame carries 9, 9, 0, so had DTBComm accepted it the version would
                // differ from the asserted one.
                frame( DTBComm.GET_VERSION, false, 9, 9, 0 );
                frame( DTBComm.GET_VERSION, true, 1, 0, 0 );
            }
            else
                frame( data[4], true, new int[data[4] == DTBComm.GET_SYSTEM_INFO ? 18 : 0] );
        }

        public boolean available( int timeout ) { return !line.isEmpty(); }
        /**
         * Non-blocking: an empty queue gives -1 at once, and the timeout is not used.
         */
        public int read( int timeout ) { Integer b = line.poll(); return b == null ? -1 : b; }
        public byte[] read( int count, long timeout ) { return null; }
        public void closeComPort() {}
        public void openComPort( SerialPortInfo port, int parity, int dataBits, int stopBits, int flowControl, int timeout ) {}
        public SerialPortInfo[] enumSerialPorts( int portType ) { return new SerialPortInfo[0]; }
    }

    @Test
    void aFrameWithAWrongLrcIsDropped() throws Exception
    {
        DTBComm dtb = new DTBComm( "" );
        // The port names Board as its driver class, so the line DTBComm talks over is a Board;
        // Board ignores the port type and name.
        dtb.openCommunication( new SerialPortInfo( 1, "memory", new String[0], Board.class ), error -> {} );
        try
        {
            assertEquals( "1.0 ", dtb.getVersion() );
        }
        finally
        {
            dtb.closeCommunication();
        }
    }
}
