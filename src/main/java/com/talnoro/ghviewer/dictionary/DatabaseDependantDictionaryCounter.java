package com.talnoro.ghviewer.dictionary;

/**
 * <code>DatabaseDependantDictionaryCounter</code> is a dictionary
 * counter that has a user defined object attached, such as the
 * database id of the counter.
 */
public interface DatabaseDependantDictionaryCounter {
	
	/**
	 * In DictionaryCounterImpl this stays null until setPk is called.
	 */
	public Object getUserObject();

}
