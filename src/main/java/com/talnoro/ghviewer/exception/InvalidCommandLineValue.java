package com.talnoro.ghviewer.exception;

// Indicates that an invalid command line value has been used
public class InvalidCommandLineValue
	extends Exception {
	// Creates an instance of the exception
	public InvalidCommandLineValue( String message) {
		// Message only, with no cause constructor, so any underlying error must go into the text.
		super(message);
	}
}
