package com.talnoro.ghviewer.dictionary;

import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.Connection;
import java.util.Collection;

/**
 * <code>IDictionarySubsource</code> represents an instance of a 
 * <code>Datasource</code> running on a particular host. For 
 * example, a datasource may monitor several servers in a cluster;
 * a <code>IDictionarySubsource</code> would be used to model 
 * one of these servers. A <code>IDictionarySubsource</code>
 * may have another <code>IDictionarySubsource</code> as its parent.
 */
public interface IDictionarySubsource {
	
	/**
	 * Gets the unique name of the subsource
	 */
	public String getUniqueName();

	 /**
	  * Gets the friendly name of the subsource
	  */
	public String getFriendlyName();

	/**
	 * Gets the datasource underlying a subsource
	 */
	public IDictionaryDatasource getDatasource();
	
	/**
	 * Times series counters provided by the subsource
	 * @return The series counters
	 */
	public Collection<IDictionaryCounter> getTimeSeriesCounters();

	/**
	 * Gets the indexable counters associated with this subsource
	 * @return	The indexable counters
	 */
	public Collection<IDictionaryCounter> getIndexCounters();
	/**
	 * Gets the underlying SubCoreDetail for this subsource
	 */
	public SubCoreDetail getSubCoreDetail();

	/**
	 * Gets the dictionary associated with this subsource
	 */
	public IDictionary getDictionary();
	
	/**
	 * If the subsource is a child of another subsource, that is
	 * returned here
	 * @return The parent subsource, otherwise null.
	 */
	public IDictionarySubsource getParent();

	/**
	 * Fetches data for the given counters of this subsource over the start to finish range of one
	 * test instance. Database failures surface as SQLHandlerException.
	 */
	Collection<TimeSeriesData> getSeriesData(Connection conn,
			Collection<IDictionaryCounter> counters, Series1D series, long start,
			long finish, long instanceId, long secondInterval,
			TimeSeriesData minTSDatapoints) throws SQLHandlerException;
	
}
