package wow.hardware.dtb;

/**
 * Builds reply frames locally from fixed byte tables; no device is contacted.
 */
public class DTBEmulator
{
   
    /**
     * Needs at least 6 bytes: byte 1 is echoed in the reply, byte 4 is the command and byte 5
     * becomes its only parameter.
     */
    public byte[] send(byte[] bytes) {
        byte cmd =  bytes[4];
        byte param = bytes[5];

        return sendPacket(bytes[1], cmd, new byte[]{param});
    }

    public byte[] sendPacket(byte param, byte cmd, byte[] param1)
    {
        byte point = 0;

        // 0x80 for listed commands and 0x7E for unknown ones. Listed commands without a table echo
        // param1 unchanged.
        byte status = (byte) 0x80;
        if(cmd==0x1D){
            param1 = new byte[]{1,1,0,1,2,1,3,1};
        }else if(cmd==0x1E){

            param1 = new byte[]{3,2,7,65,66,67,68,69,70,71};
        }else if(cmd==0x1F){
            param1 = new byte[]{3,10,8,30};
        }else if(cmd==0x20){
        }else if(cmd==0x21){
        }else if(cmd==0x22){
        }else if(cmd==0x23){
        }else if(cmd==0x24){
        }else if(cmd==0x25){
            param1 = new byte[]{0,8,10,8,30,45,21,87,(byte)0x85,(byte)0xE6};
        }else if(cmd==0x26){
        }else if(cmd==0x27){
        }else if(cmd==0x28){
            param1 = new byte[]{6,0,1,2,3,4,5};
        }else if(cmd==0x29){

            // Reads param1[0], so param1 must be non-null and non-empty here. send always passes
            // exactly one byte.
            if(param1[0]==0) {
                param1 = new byte[]{2, 1, 62, (byte) 128, 9, 77, 97, 105, 110, 98, 111, 97, 114, 100};
            }else{
                param1 = new byte[] {2,06,8,3,6,5,7};
            }
        }else if(cmd==0x2A){
        }else if(cmd==0x2B){
        }else if(cmd==0x2C){
        }else if(cmd==0x2D){
        }else if(cmd==0x2E){
        }else if(cmd==0x2F){
            param1= new byte[]{0,1,0,8,0,18};
        }else if(cmd==0x30){
        }else if(cmd==0x31){

            param1= new byte[]{0,1,2,0};
        }else if(cmd==0x32){
        }else if(cmd==0x33){

            param1= new byte[]{0,1,0,2,1,1,2,2};

        }else if(cmd==0x34){

        }else if(cmd==0x35){
            param1= new byte[]{0,1,0,32};
        }else if(cmd==0x36){
        }else if(cmd==0x37){
            param1= new byte[]{0,1,2,100};
        }else if(cmd==0x38){
        }else if(cmd==0x7f){//liefert eine Fehlermeldung

            // Only command 0x7F gets status 0x7F, and its reply reports command 0x25.
            status = (byte) 0x7F;
            cmd = 0x25;
            param1= new byte[]{(byte)(Math.random()*10),6,'F','E','H','L','E','R'};
        }else{
            status = (byte) 0x7E;
        }



        // The checksum is the low byte of the signed sum of status, cmd and payload. With no
        // payload, 0x80 and 0x1D give -128 + 29 = -99, sent as 0x9D.
        int sum = status + cmd;

        if (param1 != null)
            for(int i=0;i< param1.length;i++)
                sum += param1[i];

        // The frame is 0x02, the echoed byte, a big-endian length, status, cmd, the payload and
        // the checksum. The length counts status, cmd and payload, so 4 payload bytes give length
        // 6 and 11 bytes in all.
        int len = (param1!=null ? param1.length : 0)+7;

        byte[] test = new byte[len];
        test[point++] = 0x02;
        test[point++] = param;
        test[point++] = high( param1==null?2:2+param1.length );
        test[point++] = low( param1==null?2:2+param1.length );
        test[point++] = status;
        test[point++] = cmd;
        if (param1 != null)
            for(int i=0;i< param1.length;i++)
                test[point++] = param1[i];
        test[point] = low(sum);

        return test;
    }


    /**
     * Keeps bits 8-15 only, so values above 0xFFFF lose their upper bits.
     */
    private byte high(int value)
   {
      return (byte)((value>>8)&0x0FF);
   }

   private byte low(int value)
   {
      return (byte)(value&0x0FF);
   }

}
