package com.talnoro.ghviewer.dictionary;

import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

/**
 * An IDictionaryDatasource is a representation of a viewer datasource providing
 * access to the counters associated with a datasource. A datasource may contain
 * a number of subsources reflecting each unique location in the datasource. 
 */
public interface IDictionaryDatasource {

	/**
	 * Gets the subsources provided by this datasource
	 * @return The subsources
	 */
	Collection<IDictionarySubsource> getSubsources();

	/**
	 * Sets the context
	 * @param context
	 */
	void setContext(List<Long> context);

	/**
	 * Gets a list of counters registered with a datasource. Some datasources may provide dynamic
	 * counters, depending on the underlying type of resource being monitored
	 * @param subsource 
	 */
	Collection<IDictionaryCounter> getDynamicCounters(IDictionarySubsource subsource);

	/**
	 * @return The low level viewer datasource
	 */
	Datasource getDatasource();

	/**
	 * @return The parent plugin associated with this datasource
	 */
	IDictionaryPlugin getPlugin();

	/**
	 * Gets the series data
	 * @param conn
	 * @param src
	 * @param counters
	 * @param defaultAvailability
	 * @param start
	 * @param finish
	 * @param instanceId
	 * @param interval
	 * @param minTSDatapoints
	 * @throws SQLHandlerException
	 */
	public Collection<TimeSeriesData> getSeriesData(Connection conn, IDictionarySubsource src, Collection<IDictionaryCounter> counters,
			Series1D defaultAvailability, long start, long finish, long instanceId, long interval, TimeSeriesData minTSDatapoints) throws SQLHandlerException;
}
