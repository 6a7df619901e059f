package com.talnoro.ghviewer.dictionary;

import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.util.Collection;
import java.util.List;

/**
 * Database access for a post-configuration IDictionary. It covers series availability queries,
 * series data fetches, incremental updates during active polling, and removal of a subsource's
 * test instance data. Each query method reports database failures, usually connectivity problems,
 * as SQLHandlerException rather than returning partial results.
 */
public interface ISQLHandler {

	/**
	 * Lists the series available for a subsource
	 * @param parent : the subsource
	 * @param testInstanceId : a test instance id
	 * @exception SQLHandlerException if <code>getAvailableSeries</code> failed, usually 
	 *	because of a database connectivity failure
	 */
	public Series2D getAvailableSeries(IDictionarySubsource parent, long testInstanceId) throws SQLHandlerException;
	
	/**
	 * Lists the series available for a counter
	 * @param parent : the counter
	 * @param testInstanceId : a test instance id
	 * @exception SQLHandlerException if <code>getAvailableSeries</code> failed, usually 
	 *	because of a database connectivity failure
	 */
	public Series2D getAvailableSeries(IDictionaryCounter parent, long testInstanceId) throws SQLHandlerException;

	/**
	 * Gets the data for counters over time. The operations participating in the query are selected 
	 * using the series parameter, which indicates which index counters are included in the query.

	@param	counters The counters to fetch data for
	@param	series The series handler that describes an addressable series of tuples.
	@param	start The start time, expressed as the number of milliseconds
		since 01/01/1970
	@param	finish Ditto for end time
	@param	testInstanceId The test instance id
	@param	interval The summary interval
	@return	Objects that describe the series of tuples
	@throws	SQLHandlerException if <code>getSeriesData</code> failed, usually because of a database connectivity failure*/
	public Collection<TimeSeriesData> getSeriesData(Collection<IDictionaryCounter> counters, Series1D series, 
			long start, long finish, long testInstanceId, long interval) throws SQLHandlerException;

	/**
	 * Removes test instances for the subsource
	 * @param subsource The subsource whose data is removed
	 * @param ids The ids to remove
	 * @throws SQLHandlerException If the removal fails.
	 */
	public void removeSubsourceData(IDictionarySubsource subsource, List<Long> ids) throws SQLHandlerException;
	
	/**
	 * Checks if series availability is present for the counter, ignoring the specified test ids.
	 * @param series The series involved in this request.
	 * @param ownerCounter The counter to check
	 * @param except The test ids to ignore
	 * @return true if any x-point is found outside the ignored test ids
	 * @throws SQLHandlerException
	 */
	public boolean series1DExistsForCounter(Series1D series, IDictionaryCounter ownerCounter, List<Long> except) throws SQLHandlerException;

	 /**
	 * Called on an active data update to fetch any extra available series for the existing pk
	 * @param series
	 * @param finish
	 * @throws SQLHandlerException
	 */
	public void getAvailableSeriesUpdate(Collection<Series2D> series, long finish) throws SQLHandlerException;
	
	/**
	 * Called on an active data update to fetch any extra series data for the existing pks
	 * @param ctr_series
	 * @param lastPollTime
	 * @throws SQLHandlerException
	 */
	public void getSeriesDataUpdate(Collection<TimeSeriesData> ctr_series, long lastPollTime) throws SQLHandlerException;

	/**
	 * Obtains the connection pool used to connect to a database
	 */
	public IViewerDbConnectionPool getConnectionPool();

}
