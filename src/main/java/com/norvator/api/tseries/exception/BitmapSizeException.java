/*
 * Checked exception whose text is read with getMsg(); getMessage() returns null.
 */
package com.norvator.api.tseries.exception;

public class BitmapSizeException extends Exception
{
	private String m_errMsg;
	
	public BitmapSizeException(String em) {
		m_errMsg = em;
	}
	
	public String getMsg() {
		return m_errMsg;
	}
}
