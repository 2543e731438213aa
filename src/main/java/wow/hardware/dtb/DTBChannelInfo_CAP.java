/*
 * Represents one current-measurement channel. It keeps the values it was built with, and forwards
 * cylinder selection and interval start/stop to the shared DTBComm under its own channel number.
 * Each call returns DTBComm's boolean result unchanged and lets DTBException propagate.
 */
package wow.hardware.dtb;

/**
 * Channelinformationen für DTBChannels, die Messschnittstellen für eine Strommessungen haben.
 *
 */
public class DTBChannelInfo_CAP implements DTBChannelInfo
{
   private DTBComm dtbComm;
   private byte channel;

   private byte id;
   private byte cylinder;
   private String text;   
   
   
   public DTBChannelInfo_CAP( DTBComm dtbComm, byte channel, byte id, byte cylinder, String text )
   {
      this.dtbComm = dtbComm;
      this.channel = channel;
      this.id = id;
      this.cylinder = cylinder;
      this.text = text;
   }

   
   public byte getID()
   {
      return id;
   }

   public String getText()
   {
      return text;
   }
   
   
   public boolean setCylinder( int cylinder )
         throws DTBException
   {
      // The int is cast to byte, so only its low 8 bits reach the device; 258 arrives as 2.
      return dtbComm.setCapCyl( channel, (byte)cylinder );
   }

   public boolean startIntervalCap(int interval, int cylinder, DTBIntervalCallback callback)
         throws DTBException
   {
      return dtbComm.startIntervalCap( channel, (short)interval, (byte)cylinder, callback );
   }

   public boolean stopIntervalCap()
         throws DTBException
   {
      return dtbComm.stopIntervalCap( channel );
   }
}
