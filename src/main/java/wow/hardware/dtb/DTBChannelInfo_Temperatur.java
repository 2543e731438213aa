/*
 * Wraps one temperature channel, sending each request to the shared DTBComm with this object's
 * channel number and returning DTBComm's boolean result. setSonde both configures the probe on the
 * device and records it, and startIntervalTemperatur sends that recorded probe value. So the probe
 * last set, or else the one given to the constructor, is the one a temperature interval uses. ADC
 * and multi-byte ADC intervals can be started on the same channel.
 */
package wow.hardware.dtb;

/**
 * Channelinformationen für DTBChannels, die Messschnittstellen für eine Temperaturmessungen haben.
 *
 */
public class DTBChannelInfo_Temperatur implements DTBChannelInfo
{
   private DTBComm dtbComm;
   private byte channel;

   private byte id;
   private byte sonde;
   private String text;


   public DTBChannelInfo_Temperatur( DTBComm dtbComm, byte channel, byte id, byte sonde, String text )
   {
      this.dtbComm = dtbComm;
      this.channel = channel;
      this.id = id;
      this.sonde = sonde;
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


   /**
    * Sends the probe selection for this channel directly to the device via setTemp1Ntc, and keeps
    * it for startIntervalTemperatur. The cast keeps only the low 8 bits.
    */
   public boolean setSonde( int sonde )
         throws DTBException
   {
      boolean result = dtbComm.setTemp1Ntc( channel, (byte)sonde );
      // Runs after the device call, so if setTemp1Ntc throws, the stored probe stays as before; a
      // false result still updates it.
      this.sonde = (byte)sonde;
      return result;
   }



   public boolean startIntervalTemperatur(int interval, DTBIntervalCallback callback)
         throws DTBException
   {
      return dtbComm.startIntervalTemperature( channel, (short)interval, sonde, callback );
   }

   public boolean stopIntervalTemperatur()
         throws DTBException
   {
      return dtbComm.stopIntervalTemperature( channel );
   }


   public boolean startIntervalAdc(int interval, DTBIntervalCallback callback)
         throws DTBException
   {
      return dtbComm.startIntervalAdc( channel, (short)interval, callback );
   }

   public boolean stopIntervalAdc()
         throws DTBException
   {
      return dtbComm.stopIntervalAdc( channel );
   }


   public boolean startIntervalAdcN(int interval, int anzahlDatenbytes, DTBIntervalCallback callback)
         throws DTBException
   {
      return dtbComm.startIntervalAdcN( channel, (short)interval, (short)anzahlDatenbytes, callback );
   }

   public boolean stopIntervalAdcN()
         throws DTBException
   {
      return dtbComm.stopIntervalAdc( channel );
   }
}
