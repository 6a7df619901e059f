/*
 * Checked exception for dictionary failures, carrying a message and optionally the underlying
 * cause.
 */
package com.talnoro.ghviewer.dictionary;

public class DictionaryException extends Exception {

	public DictionaryException(String message) {
		super(message);
	}

	public DictionaryException(String message, Throwable cause) {
		super(message, cause);
	}

}
