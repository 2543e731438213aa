/*
 * Checked exception for DTB-library failures that carries an error code, such as the ERR_
 * constants, and an operation number. Both constructors append the operation to the message, so
 * "Timeout" with operation 5 reads "Timeout: operation 5".
 */
package wow.hardware.dtb;

/**
 * Basis-Exception für alle Fehler die im Zusammenhang mit der DTB-Library stehen.
 *
 */
public class DTBException extends Exception
{
	
	public static final int ERR_PARAMETER = 1;
	public static final int ERR_STATUS_ERROR = 2;
	public static final int ERR_COMMUNICATION = 3;
	
	
	private int errorCode;
	
	private int operation;
	
	
	public DTBException( String msg, int op, int error )
	{
		super(msg + ": operation " + op);
		
		this.errorCode = error;
		this.operation = op;
	}
	
	public DTBException( String msg, int op, int error, Throwable t )
	{
		super(msg + ": operation " + op, t);
		
		this.errorCode = error;
		this.operation = op;
	}
	
	
	public int getError()
	{
		return errorCode;
	}
}
