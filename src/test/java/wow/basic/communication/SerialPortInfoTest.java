/*
 * A SerialPortInfo naming String as its driver class fails getDriver with ERR_INVALID_PARAMETER,
 * and Wga3Hardware.openWga3_Serial reports the same port as ERR_OPENING_COM_PORT.
 */
package wow.basic.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import wga3.Wga3Exception;
import wga3.Wga3Hardware;

class SerialPortInfoTest
{
    @Test
    void aClassThatIsNoDriverFailsTheOpen()
    {
        SerialPortInfo port = new SerialPortInfo( 8, "x", new String[] { "x" }, String.class );
        SerialCommunicationException e = assertThrows( SerialCommunicationException.class, port::getDriver );
        assertEquals( SerialCommunicationException.ERR_INVALID_PARAMETER, e.getID() );
        Wga3Exception open = assertThrows( Wga3Exception.class, () -> new Wga3Hardware( null, null ).openWga3_Serial( port ) );
        assertEquals( Wga3Exception.ERR_OPENING_COM_PORT, open.getErrCode() );
    }
}
