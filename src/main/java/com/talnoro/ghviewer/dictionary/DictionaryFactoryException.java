/*
 * Unchecked exception raised when a dictionary instance cannot be built, always with the cause
 * attached.
 */
package com.talnoro.ghviewer.dictionary;

public class DictionaryFactoryException extends RuntimeException {

	public DictionaryFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
