/*
 * Carries only a message, plus the underlying failure when one is given; it has no state of its
 * own.
 */
package com.talnoro.ghviewer.exception;

/**
 * Checked exception. The cause form keeps the underlying stack trace.
 */
public class InvalidConfigProperty
	extends Exception {
	public InvalidConfigProperty( String message) {
		super(message);
	}

	public InvalidConfigProperty( String message, Throwable cause) {
		super(message, cause);
	}
}
