/*
 * Checked exception carrying a message and an optional cause, so callers can catch it and chain
 * it.
 */
package com.talnoro.utils;

/**
 * Base checked exception of the talnoro libraries.
 */
public class GHException
	extends Exception {
	public GHException( String message) {
		super(message);
	}

	public GHException( String message, Throwable cause) {
		super(message, cause);
	}
}
