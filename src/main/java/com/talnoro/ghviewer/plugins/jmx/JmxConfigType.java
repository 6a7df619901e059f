package com.talnoro.ghviewer.plugins.jmx;

/**
 * Enumeration of the various configuration formats available
 */
public enum JmxConfigType {

	/**
	 * The only configuration format defined.
	 */
	PARSED_TEXT;
	
}
