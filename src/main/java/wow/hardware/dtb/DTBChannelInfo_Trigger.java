/*
 * Wraps one trigger channel. The setters pass gain, level and hold to the shared DTBComm for this
 * channel. The start/stop pairs begin or end timeticks, ADC and multi-byte ADC interval
 * measurements, whose values arrive through the given DTBIntervalCallback. Every method returns
 * DTBComm's boolean result and lets DTBException propagate. The gain, level, hold and prescaler
 * fields keep their construction-time values; the setters do not change them.
 */
package wow.hardware.dtb;

/**
 * Channelinformationen für DTBChannels, die Trigger-Schnittstellen anbieten.
 *
 */
public class DTBChannelInfo_Trigger implements DTBChannelInfo
{
   private DTBComm dtbComm;
   private byte channel;

   private byte id;
   private byte gain;
   private byte trigger_level;
   private byte hold;
   private int prescaler;
   private String text;



   public DTBChannelInfo_Trigger( DTBComm dtbComm, byte channel, byte id, byte gain, byte trigger_level, byte hold, int prescaler, String text )
   {
      this.dtbComm = dtbComm;
      this.channel = channel;
      this.id = id;
      this.gain = gain;
      this.trigger_level = trigger_level;
      this.hold = hold;
      this.prescaler = prescaler;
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


   public boolean setTriggerGain( int gain )
         throws DTBException
   {
      // Int arguments are narrowed to byte, keeping the low 8 bits, so 300 reaches the device as
      // 44 and 200 as -56.
      return dtbComm.setTrgGain( channel, (byte)gain );
   }

   public boolean setTriggerLevel( int level )
         throws DTBException
   {
      return dtbComm.setTrgLevel( channel, (byte)level );
   }

   public boolean setTriggerHold( int hold )
         throws DTBException
   {
      return dtbComm.setTrgHold( channel, (byte)hold );
   }



   public boolean startIntervalTimeticks(int interval, DTBIntervalCallback callback)
         throws DTBException
   {
      // The interval is narrowed to short, so values beyond 32767 wrap; 40000 becomes -25536.
      return dtbComm.startIntervalTimeticks( channel, (short)interval, callback );
   }

   public boolean stopIntervalTimeticks()
         throws DTBException
   {
      return dtbComm.stopIntervalTimeticks( channel );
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
