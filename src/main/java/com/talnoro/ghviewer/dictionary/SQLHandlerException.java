/*
 * Checked exception for failed SQL handler operations, with an optional cause attached.
 */
package com.talnoro.ghviewer.dictionary;

public class SQLHandlerException extends Exception{

	public SQLHandlerException(String message) {
		super(message);
	}

	public SQLHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

}
