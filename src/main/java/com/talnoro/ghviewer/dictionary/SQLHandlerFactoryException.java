/*
 * Checked exception for failures while creating an SQL handler, with an optional cause.
 */
package com.talnoro.ghviewer.dictionary;

public class SQLHandlerFactoryException extends Exception {

	public SQLHandlerFactoryException(String message) {
		super(message);
	}

	public SQLHandlerFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
