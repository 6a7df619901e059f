/*
 * Checked exception that carries only a message, with no cause.
 */
package com.talnoro.ghviewer.exception;

public class InvalidFieldItem
	extends Exception {
	public InvalidFieldItem( String message) {
		super(message);
	}
}
