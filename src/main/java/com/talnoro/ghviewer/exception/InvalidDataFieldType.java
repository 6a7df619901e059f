/*
 * Checked exception with a message, optionally wrapping the lower-level cause.
 */
package com.talnoro.ghviewer.exception;

public class InvalidDataFieldType
	extends Exception {
	public InvalidDataFieldType( String msg) {
		super(msg);
	}
	public InvalidDataFieldType( String msg, Throwable cause) {
		super(msg, cause);
	}
}
