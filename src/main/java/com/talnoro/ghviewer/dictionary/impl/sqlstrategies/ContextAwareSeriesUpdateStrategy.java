/*
 * Adds freshly queried points to one existing TimeSeriesData instead of building new series. The
 * constructor hands the query arguments to the context-aware superclass and keeps the target.
 * processResultSet scans each row for the target counter's id, appends the matching values, and
 * returns a list holding only that same target object.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.series.PointDouble;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContextAwareSeriesUpdateStrategy extends ContextAwareGetSeriesDataStrategy {
	
	private final TimeSeriesData m_dataToUpdate;

	public ContextAwareSeriesUpdateStrategy(  int maxCounters, Collection<IDictionaryCounter> counters, Series1D seriesInfo , IDictionarySubsource dictionarySubsource, long startTime,long endTime, long testRunId,  TimeSeriesData dataToUpdate) {
		super(maxCounters, counters, seriesInfo, dictionarySubsource, startTime,endTime,testRunId);
		
		m_dataToUpdate = dataToUpdate;
	}
	
	/**
	 * Adds the values of the counter being updated to its series data. Each row holds the time
	 * followed by (counter id, value) pairs.
	 */
	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results) throws SQLException {
		
		List<PointDouble> counterData = new ArrayList<PointDouble>();
		
		IDictionaryCounter counter = m_dataToUpdate.getCounter();
		// The counter's unique name must be numeric, since it is compared with the id columns;
		// otherwise parseInt throws NumberFormatException.
		int counterId = Integer.parseInt(counter.getUniqueName());
		
		while (results.next()){
			int columnIndex = 1;
			long time = results.getLong(columnIndex++);
			// With maxCounters 3, a row is read as the time in column 1 and pairs in columns 2-3,
			// 4-5 and 6-7. The break keeps at most one point per row, and a row without the id
			// adds none.
			for (int i = 0; i < getMaxCounters() ; i++) {
				int currentCounterId = results.getInt( columnIndex++ );
				double counterVal = results.getDouble( columnIndex++ );
				
				if ( currentCounterId == counterId ) {
					 	PointDouble seriesData = new PointDouble((double) time, counterVal );
	                	counterData.add( seriesData );
	                	break;
				}
			}
			
		}

		m_dataToUpdate.addAllPoints(counterData);
		List<TimeSeriesData> tmpList = new ArrayList<TimeSeriesData>();
		tmpList.add(m_dataToUpdate);
		return tmpList;  
	}

}
