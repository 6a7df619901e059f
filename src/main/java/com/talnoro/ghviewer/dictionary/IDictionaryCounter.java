package com.talnoro.ghviewer.dictionary;

import com.talnoro.ghviewer.dictionary.series.Series2D;

import java.sql.Connection;

/**
 * <code>DictionaryCounter</code> is an encapsulation of 
 * a counter event. Each <code>IDictionaryCounter</code>
 * conforms to the following rules:  
 * <br/>
 * <br/>It must contain a : 
 * <ul>
 *   <li>unique internal name</li>
 *   <li>user-friendly name</li>
 *   <li>data type</li>
 *   <li>counter attributes</li>
 * </ul>
 * <br/>
 * It <b>may</b> contain a : 
 * <ul>
 *   <li>getUnit() method</li>
 * </ul>
 * <br/>
 * A <code>IDictionaryCounter</code> implementation will sometimes implement other interfaces 
 * which may contain other information. For example, {@link DatabaseDependantDictionaryCounter}.
 * 
 * This interface should always represent the base API for a counter.
 */
public interface IDictionaryCounter {

	/** @return	the datatype of this counter */
	public int getDataType();

	/** @return	the internal name, which must be unique for every counter. */
	public String getUniqueName();

	/** @return the user-friendly name */
	public String getFriendlyName();

	/** @return the unit of this counter. May be null if no unit has been specified */
	public IDictionaryUnit getUnit();
	
	/**
	 * Every counter must supply attributes, per the rules above. DictionaryCounterImpl derives
	 * them from the counter's integer attribute flags, and they are never null there.
	 */
	public IDictionaryCounterAttributes getCounterAttributes();
	
	/**
	 * @return	the sub source that this counter belongs to.
	 */
	public IDictionarySubsource getSubsource();

	/**
	 * Lists all of the time series available for this counter
	 * for the specified test instance id
	 * @param conn
	 * @param testInstanceId The test instance in which to consider
	 * this counter
	 * @throws SQLHandlerException
	 */
	Series2D getAvailableSeries(Connection conn, long testInstanceId) throws SQLHandlerException;

}
