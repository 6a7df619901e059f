/*
 * Checked exception built either from a message alone or from a message plus its cause.
 */
package com.talnoro.ghviewer.exception;

public class InvalidUpdateNotificationItem
	extends Exception {
	public InvalidUpdateNotificationItem( String msg) {
		super(msg);
	}
	public InvalidUpdateNotificationItem( String message, Throwable cause) {
		super( message, cause );
	}
}
