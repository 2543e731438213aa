/*
 * Holds the description of one system-component channel: ID, hardware revision major and minor,
 * system clock and text. Only the ID and text are exposed through DTBChannelInfo; the DTBComm
 * reference and channel number are kept, but no device call is made here.
 */
package wow.hardware.dtb;

/**
 * Channelinformationen für DTBChannels, die Systemkomponenten installieren.
 *
 */
public class DTBChannelInfo_Mainboard implements DTBChannelInfo
{
   private DTBComm dtbComm;
   private byte channel;

   private byte id;
   private byte hwRevisionMajor;
   private byte hwRevisionMinor;
   private int systemClock;
   private String text;



   public DTBChannelInfo_Mainboard( DTBComm dtbComm, byte channel, byte id, byte hardwareRevisionMajor, byte hardwareRevisionMinor, int systemClock, String text )
   {
      this.dtbComm = dtbComm;
      this.channel = channel;
      this.id = id;
      this.hwRevisionMajor = hardwareRevisionMajor;
      this.hwRevisionMinor = hardwareRevisionMinor;
      this.systemClock = systemClock;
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
}
