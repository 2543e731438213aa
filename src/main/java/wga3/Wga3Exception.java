/*
 * Checked exception that pairs a message with an integer error code. The constructor passes the
 * text to Exception, so getMessage returns it, and getErrCode returns the code. The codes fall in
 * separate numeric bands: 1 to 12, 100 to 108, 9000 to 9003, and 9999.
 */
package wga3;

@SuppressWarnings("serial")
public class Wga3Exception extends Exception {
	public Wga3Exception(int errCode,String errText)
	{
		super(errText);
		this.errCode=errCode;
	}
	
	/**
	 * The initializer 0 runs before the constructor body, which then overwrites it, so every
	 * instance holds the code it was built with.
	 */
	private int errCode=0;	
	
	public int getErrCode()
	{
		return errCode;
	}	

	public static final int ERR_OPENING_COM_PORT=1;
	public static final int ERR_CLOSING_COM_PORT=2;
	public static final int ERR_WGA3_IS_OPEN=3;
	public static final int ERR_DATA_NOT_CONSISTENT=4;
	public static final int ERR_SERIAL_COMMUNICATION=5;
	public static final int ERR_SERIAL_TIMEOUT=6;
	public static final int ERR_INVALID_PARAMETER=7;
	public static final int ERR_INVALID_ANSWER=8;
	public static final int ERR_OPENING_USB_PORT=9;
	public static final int ERR_WGA3_IS_NOT_OPEN=10;
	public static final int ERR_INVALID_DATA_LENGTH=11;
	public static final int ERR_USB_COMMUNICATION=12;
	
	public static final int ERR_CLIENT_NOT_LOGGED_IN=100;
	public static final int ERR_FILE_NOT_OPEN=101;
	public static final int ERR_FILE_ALREADY_OPEN=102;
	public static final int ERR_INVALID_FILE_AREA=103;
	public static final int ERR_SERVER_NOT_RUNNING=104;
	public static final int ERR_SERVER_ALREADY_RUNNING=105;
	public static final int ERR_SERVER_NOT_STOPPED=106;
	public static final int ERR_INVALID_REQUEST=107;
	public static final int ERR_IO=108;	
	
	public static final int ERR_InvalidState=9000;
	public static final int ERR_InvalidParam=9001;
	public static final int ERR_MeasuringLoopDead=9002;
	public static final int ERR_UserBreak=9003;
	
	public static final int ERR_Timeout=9999;
}
