package wow.hardware.dtb;

/**
 * Benachrichtigungsfunktionen für Messungen, die mit Hilfe von Intervallen abgefragt werden.
 *
 */
public interface DTBIntervalCallback
{
   /**
    * Enthält einen oder mehrere Werte der Timeticks-Messung als Intervall.
    *
    * @param status Fehlerstatus.
    * @param value Timeticks-Raw-Wert.
    * @param timestamp Zugehöriger Zeitstempel.
    */
   public void setTimeticksValues(int status, int value, int timestamp);

   /**
    * Enthält einen oder mehrere Werte der ADC-Messung als Intervall.
    *
    * @param status Fehlerstatus.
    * @param value Adc-Raw-Wert.
    * @param timestamp Zugehöriger Zeitstempel.
    */
   public void setAdcValues(int status, int value, int timestamp);

   /**
    * Enthält einen oder mehrere Messwerte der ADCN-Messung als Intervall.
    *
    * @param status Fehlerstatus.
    * @param adcRegister Zugehöriges ADC-Register der Messintervalle.
    * @param timestamp Zugehöriger Zeitstempel für den Beginn der Messintervalle.
    * @param aryData Messintervalldaten.
    */
   public void setAdcNValues(int status, int adcRegister, int timestamp, int[] aryData);

   /**
    * Enthält einen oder mehrere Werte der Temperatur-Messung als Intervall.
    *
    * @param status Fehlerstatus.
    * @param value Temperatur-Raw-Wert.
    * @param timestamp Zugehöriger Zeitstempel.
    */
   public void setTemperatureValues(int status, int value, int timestamp);

   /**
    * Enthält einen oder mehrere Werte der Strommessung als Intervall.
    *
    * @param status Fehlerstatus.
    * @param value Strom-Raw-Wert.
    * @param timestamp Zugehöriger Zeitstempel.
    */
   public void setCapValues(int status, int value, int timestamp);
}
