/*
 * Simulates the device side of the DTB protocol without hardware. send pulls channel, command and
 * one parameter out of a request frame and hands them to sendPacket. sendPacket picks a canned
 * reply payload and status for each command. It then wraps them into a response frame: start byte,
 * channel, two length bytes, status, command, payload and an 8-bit checksum. No state is kept
 * between calls; only the ERROR reply varies, through Math.random.
 */
package wow.hardware.dtb;

public class DTBEmulator
{
   
    /**
     * Expects a request of at least six bytes, with the channel at index 1, the command at 4 and
     * the parameter at 5; shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    public byte[] send(byte[] bytes) {
        byte cmd =  bytes[4];
        byte param = bytes[5];

        // Wrapping the parameter in a one-byte array is what gets echoed by commands without a
        // canned payload, and what GET_CHANNEL_CONFIG tests.
        return sendPacket(bytes[1], cmd, new byte[]{param});
    }

    public byte[] sendPacket(byte channel, byte cmd, byte[] data)
    {
        byte point = 0;

        // OK for listed commands and UNKNOWN_FUNCTION for unknown ones. Listed commands without a
        // table echo data unchanged.
        byte status = DTBComm.OK;
        if(cmd==DTBComm.GET_SYSTEM_INFO){
            data = new byte[]{1,1,0,1,2,1,3,1};
        }else if(cmd==DTBComm.GET_VERSION){

            data = new byte[]{3,2,7,65,66,67,68,69,70,71};
        }else if(cmd==DTBComm.GET_STATUS){
            data = new byte[]{3,10,8,30};
        }else if(cmd==DTBComm.SET_ADC_OFFSET){
        }else if(cmd==DTBComm.SET_ADC_GAIN){
        }else if(cmd==DTBComm.SET_ADC_GND){
        }else if(cmd==DTBComm.SET_ADC_DC){
        }else if(cmd==DTBComm.SET_ADC_FILTER){
        }else if(cmd==DTBComm.GET_IMAGE){
            data = new byte[]{0,8,10,8,30,45,21,87,(byte)0x85,(byte)0xE6};
        }else if(cmd==DTBComm.SET_TIME_BASE){
        }else if(cmd==DTBComm.SET_TRIGGER){
        }else if(cmd==DTBComm.GET_CHANNELS){
            data = new byte[]{6,0,1,2,3,4,5};
        }else if(cmd==DTBComm.GET_CHANNEL_CONFIG){

            // Reads data[0], so data must be non-null and non-empty here. send always passes
            // exactly one byte.
            if(data[0]==0) {
                data = new byte[]{2, 1, 62, (byte) 128, 9, 77, 97, 105, 110, 98, 111, 97, 114, 100};
            }else{
                data = new byte[] {2,06,8,3,6,5,7};
            }
        }else if(cmd==DTBComm.SET_TRG_GAIN){
        }else if(cmd==DTBComm.SET_TRG_LEVEL){
        }else if(cmd==DTBComm.SET_TRG_HOLD){
        }else if(cmd==DTBComm.SET_CAP_CYL){
        }else if(cmd==DTBComm.SET_TEMP1_NTC){
        }else if(cmd==DTBComm.START_INTERVAL_TIMETICKS){
            data= new byte[]{0,1,0,8,0,18};
        }else if(cmd==DTBComm.STOP_INTERVAL_TIMETICKS){
        }else if(cmd==DTBComm.START_INTERVAL_ADC){

            data= new byte[]{0,1,2,0};
        }else if(cmd==DTBComm.STOP_INTERVAL_ADC){
        }else if(cmd==DTBComm.START_INTERVAL_ADCN){

            data= new byte[]{0,1,0,2,1,1,2,2};

        }else if(cmd==DTBComm.STOP_INTERVAL_ADCN){

        }else if(cmd==DTBComm.START_INTERVAL_TEMPERATURE){
            data= new byte[]{0,1,0,32};
        }else if(cmd==DTBComm.STOP_INTERVAL_TEMPERATURE){
        }else if(cmd==DTBComm.START_INTERVAL_CAP){
            data= new byte[]{0,1,2,100};
        }else if(cmd==DTBComm.STOP_INTERVAL_CAP){
        }else if(cmd==DTBComm.ERROR){//liefert eine Fehlermeldung

            // Only command ERROR gets status ERROR, and its reply reports command GET_IMAGE.
            status = DTBComm.ERROR;
            cmd = DTBComm.GET_IMAGE;
            data= new byte[]{(byte)(Math.random()*10),6,'F','E','H','L','E','R'};
        }else{
            status = DTBComm.UNKNOWN_FUNCTION;
        }



        // Status, command and every payload byte are summed as signed values. low() later keeps
        // the low 8 bits, so a sum of -5 yields 0xFB and 260 yields 0x04.
        int sum = status + cmd;

        if (data != null)
            for(int i=0;i< data.length;i++)
                sum += data[i];

        // Seven fixed bytes frame the payload, six before it and the checksum after; the
        // GET_CHANNELS reply with seven payload bytes gives a 14-byte frame.
        int len = (data!=null ? data.length : 0)+7;

        byte[] frame = new byte[len];
        frame[point++] = 0x02;
        frame[point++] = channel;
        // The length field is big-endian and counts status, command and payload but not the header
        // or checksum; for seven payload bytes it is 0x00, 0x09.
        frame[point++] = high( data==null?2:2+data.length );
        frame[point++] = low( data==null?2:2+data.length );
        frame[point++] = status;
        frame[point++] = cmd;
        if (data != null)
            for(int i=0;i< data.length;i++)
                frame[point++] = data[i];
        frame[point] = low(sum);

        return frame;
    }


    private byte high(int value)
   {
      return (byte)((value>>8)&0x0FF);
   }

   private byte low(int value)
   {
      return (byte)(value&0x0FF);
   }

}
