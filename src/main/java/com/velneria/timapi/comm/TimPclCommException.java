/*
 * Unchecked exception that carries an int result code beside the usual message and cause, read
 * back with getResultCode.
 */
package com.velneria.timapi.comm;


/** A communication failure of the PCL bridge, with the TIM result code it stands for. */
public class TimPclCommException extends RuntimeException {

	private final int resultCode;

	public TimPclCommException(int resultCode, String message, Throwable cause) {
		super(message, cause);
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}
}
