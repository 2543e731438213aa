/*
 * Represents a universal channel that offers ADC and timeticks measurements. Its ADC, timebase and
 * trigger settings live only in fields of this object: each setter narrows its int argument and
 * stores it without a DTBComm call. Measurement control works differently, passing interval and
 * callback straight to the shared DTBComm for this channel and returning its boolean result.
 */
package wow.hardware.dtb;

/**
 * Channelinformationen für DTBChannels, die universelle Adc oder Timeticks Schnittstellen anbietet.
 *
 */
public class DTBChannelInfo_UniTNTD implements DTBChannelInfo
{
   private DTBComm dtbComm;
   private byte channel;

   private byte id;
   private int adc_offset;
   private byte adc_gain;
   private byte adc_gnd;
   private byte adc;
   private byte adc_filter;
   private byte adc_dc;
   private byte timebase;
   private byte trigger;
   private int prescaler;
   private String text;



   /**
    * adc_dc has no constructor parameter, so it stays 0 until setAdc_dc is called.
    */
   public DTBChannelInfo_UniTNTD( DTBComm dtbComm, byte channel, byte id, int adc_offset, byte adc_gain, byte adc_gnd, byte adc, byte adc_filter, byte timebase, byte trigger, int prescaler, String text )
   {
      this.dtbComm = dtbComm;
      this.channel = channel;
      this.id = id;
      this.adc_offset = adc_offset;
      this.adc_gain = adc_gain;
      this.adc_gnd = adc_gnd;
      this.adc = adc;
      this.adc_filter = adc_filter;
      this.timebase = timebase;
      this.trigger = trigger;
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

   public void setAdc_offset(int adc_offset) throws DTBException {
       // adc_offset is kept as a full int. The other settings keep only their low 8 bits, so
       // setAdc_gain(260) stores 4.
       this.adc_offset = adc_offset;
   }

   public void setAdc_gain(int adc_gain) throws DTBException {
       this.adc_gain = (byte) adc_gain;
   }

    public void setAdc_gnd(int adc_gnd) throws DTBException {
       this.adc_gnd = (byte) adc_gnd;
    }

    public void setAdc(int adc) {
       this.adc = (byte)adc;
    }

    public void setAdc_dc(int adc_dc) throws DTBException {
       this.adc_dc = (byte) adc_dc;
    }

    public void setAdc_filter(int adc_filter) throws DTBException {
       this.adc_filter = (byte) adc_filter;
    }

    public void setTimebase(int timebase) throws DTBException {
       this.timebase = (byte) timebase;
    }

    public void setTrigger(int trigger) {
       this.trigger = (byte)trigger;
    }



   public boolean startIntervalTimeticks(int interval, DTBIntervalCallback callback)
         throws DTBException
   {
      // The interval is narrowed to short; 65536 becomes 0.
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
      // Both the interval and the requested data byte count are narrowed to short, so a count of
      // 70000 arrives as 4464.
      return dtbComm.startIntervalAdcN( channel, (short)interval, (short)anzahlDatenbytes, callback );
   }

   public boolean stopIntervalAdcN()
         throws DTBException
   {
      return dtbComm.stopIntervalAdc( channel );
   }


}
