package com.talnoro.ghviewer.dictionary;

import java.sql.Connection;
import java.util.Collection;

/**
 * <p>Indicates that this datasource supports dynamically created counters.
 * </p>
 *
 */
public interface ICounterProvider {

	/**
	 * Obtains the list of counters that is currently available
	 * @return available counters based on the subsource
	 */
	Collection<IDictionaryCounter> getCounters(IDictionarySubsource subsource, Connection conn);
	
}
