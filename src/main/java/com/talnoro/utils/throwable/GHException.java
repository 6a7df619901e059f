/*
 * Subclass with the same simple name as the utils GHException; both constructors pass message and
 * cause straight to the superclass.
 */
package com.talnoro.utils.throwable;

/**
 * Checked exception of the talnoro libraries that carries a cause.
 */
public class GHException
	extends com.talnoro.utils.GHException {
	public GHException( String message) {
		super(message);
	}

	public GHException( String message, Throwable cause) {
		super(message, cause);
	}
}
