package com.daltero.common.exception;

/**
 * Checked exception of the socket code. Messages take the "[분류] text" form.
 */
public class SocksException extends Exception {
	public SocksException(String message) {
		super(message);
	}
}
