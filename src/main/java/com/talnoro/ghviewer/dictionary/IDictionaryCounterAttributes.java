package com.talnoro.ghviewer.dictionary;

/**
 * <p>A collection of user friendly counter attributes
 * <p>
 */
public interface IDictionaryCounterAttributes {

	/**
	 * Indicates if the counter is displayed
	 * @return true if displayed, false otherwise
	 */
	public boolean isDisplayed();
		
}
