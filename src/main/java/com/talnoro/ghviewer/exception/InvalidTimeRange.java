/*
 * Checked exception with a message and an optional wrapped cause.
 */
package com.talnoro.ghviewer.exception;

public class InvalidTimeRange
	extends Exception {
	public InvalidTimeRange( String msg) {
		super(msg);
	}
	
	public InvalidTimeRange( String msg, Throwable cause) {
		super( msg, cause );
	}
}
