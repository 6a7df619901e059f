/*
 * Checked exception with a message, optionally chaining the cause that triggered it.
 */
package com.talnoro.ghviewer.exception;

public class SocketError
	extends Exception {
	public SocketError( String message) {
		super(message);
	}

	public SocketError( String message, Throwable cause) {
		super( message, cause );
	}
}
