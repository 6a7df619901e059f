/*
 * Carries a message and, optionally, the throwable that caused it; callers must catch or declare
 * it.
 */
package com.talnoro.ghviewer.exception;

/**
 * Checked exception. The cause form keeps the underlying stack trace.
 */
public class SQLError
	extends Exception {
	public SQLError( String message) {
		super(message);
	}

	public SQLError( String message, Throwable cause) {
		super(message, cause);
	}
}
