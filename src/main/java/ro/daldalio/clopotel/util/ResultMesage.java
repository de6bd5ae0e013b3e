/*
 * Integer status codes for operation outcomes: 0 and 1 mean success, the others failures.
 */
package ro.daldalio.clopotel.util;

public class ResultMesage {

	//Success
	public static final int successCode = 0;
	public static final int successWhitNoUpdate = 1;
	//Failed
	public static final int failureNoData = 2;
	public static final int failureIOError= 3;
	public static final int unknownError = 4;
	public static final int ConnectionError = 5;
	public static final int ParseError = 7;
	
	/**
	 * Failures while talking to the database.
	 */
	public static final int DBConnectionError = 8;
	public static final int DBQuerryError = 9;
}
