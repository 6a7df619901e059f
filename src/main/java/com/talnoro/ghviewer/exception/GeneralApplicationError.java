/*
 * Checked exception carrying a message and, optionally, the underlying cause for chained
 * reporting.
 */
package com.talnoro.ghviewer.exception;

public class GeneralApplicationError
	extends Exception {
	public GeneralApplicationError( String message) {
		super(message);
	}

	public GeneralApplicationError( String message, Throwable cause) {
		super(message, cause);
	}
}
