package com.talnoro.ghviewer.dictionary;

/**
 * A unit is implementation of a general concept of measure
 */
public interface IDictionaryUnit {
	
	/** @return the short text of the unit */
	public String getShortText();
		
}
