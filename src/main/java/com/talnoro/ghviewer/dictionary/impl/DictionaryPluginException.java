package com.talnoro.ghviewer.dictionary.impl;

/**
 * Plug-in failure that carries a flag for failures caused by a missing class. Callers use the flag
 * to log such failures below SEVERE.
 */
public class DictionaryPluginException extends Exception {

	private final boolean causeNoClassDefFound;
	
	/**
	 * Constructor for DictionaryPluginException.
	 *
	 * @param p_message
	 */
	public DictionaryPluginException( String p_message ) {
		// Both shorter constructors leave the missing-class flag false.
		this(p_message, null);
	}
	
	/**
	 * Constructor for DictionaryPluginException.
	 *
	 * @param p_message
	 * @param cause
	 */
	public DictionaryPluginException( String p_message, Throwable cause ) {
		this(p_message,cause,false);
	}
	
	/**
	 * Constructor for DictionaryPluginException.
	 *
	 * @param p_message
	 * @param cause 
	 * @param causeNoClassDefFound whether the failure was caused by a missing class
	 */
	public DictionaryPluginException( String p_message, Throwable cause,boolean causeNoClassDefFound ) {
		super(p_message, cause);
		this.causeNoClassDefFound=causeNoClassDefFound;
	}
	
	public boolean isCauseNoClassDefFound(){
		return causeNoClassDefFound;
	}
}
