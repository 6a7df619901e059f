package com.talnoro.ghviewer.client;

/**
 * Thrown when a component is unable to operate correctly
 * because of insufficient permissions on the database objects
 * that it is using
 *
 */
public class DBPermissionException extends Exception {

	/**
	 * This is a checked exception, so component constructors must declare it.
	 * ComponentSourceDialog shows its message in an information dialog.
	 */
	public DBPermissionException() {
	}

	public DBPermissionException(String message) {
		super(message);
	}

	public DBPermissionException(Throwable cause) {
		super(cause);
	}

	public DBPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

}
