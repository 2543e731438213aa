package wow.hardware.dtb;

/**
 * DTBAU-System spezifische Exception.
 * Kapselt alle Fehler die im interne Aufbau einer Komponente mit der DTBAU-System-Library zusammenhängen.
 *
 */
public class DTBAUInterfaceException extends Exception
{
   
   public static final int ERR_PARAMETER = 1;
   public static final int ERR_STATUS_ERROR = 2;
   public static final int ERR_COMMUNICATION = 3;
   
   
   /**
    * Meant to hold one of the ERR_ constants above, but the constructors accept any int without
    * checking.
    */
   private int errorCode;
      
   public DTBAUInterfaceException( int error, String msg )
   {
      super(msg);
      errorCode = error;
   }
   
   public DTBAUInterfaceException( int error, String msg, Throwable cause )
   {
      super(msg, cause);
      errorCode = error;
   }
   
   public int getError()
   {
      return errorCode;
   }
}
