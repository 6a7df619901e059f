/*
 * Fetches the raw points of one series from a data table whose rows carry up to maxCounters
 * counter id/value pairs. getSQL selects, in time order, the rows of the series' mrv id and
 * execution in which any id column holds one of the requested counters. processResultSet walks
 * each row's pairs and turns every pair that matches a requested counter into a point for that
 * counter. The result is one TimeSeriesData per matched counter, in first-match order.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.PointDouble;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContextAwareGetSeriesDataStrategy extends DataRetrievalSQLImpl<List<TimeSeriesData>> {

	private final long startTime;
	private final long endTime;
	
	/**
	 * Number of ctr_id/ctr_val pairs per data row; it sets both the selected columns and how many
	 * pairs of each row are read back.
	 */
	private final int maxCounters;
	
	public ContextAwareGetSeriesDataStrategy(int maxCounters, Collection<IDictionaryCounter> counters,
			Series1D seriesInfo, IDictionarySubsource subSource, long startTime, long endTime, long testRunId) {
		super(counters, seriesInfo, subSource, testRunId);
		this.endTime = endTime;
		this.startTime = startTime;
		this.maxCounters = maxCounters;
	}

	/**
     * Builds the SQL query that retrieves the data points of the series,
     * optionally limited to the time range, ordered by time.
     */
    @Override
	public String getSQL() throws SQLHandlerException {
    	// Rows come back as time, then ctr_id_i and ctr_val_i for i from 1 to maxCounters. With
    	// maxCounters 2, that is time, id 1, value 1, id 2, value 2.
    	StringBuilder skeleton = new StringBuilder("select A.time");
    	for (int i=1; i <= maxCounters; i++){
    		skeleton.append(",");
    		skeleton.append(String.format("A.ctr_id_%d, A.ctr_val_%d", i, i));
    	}
    	skeleton.append(" from %%TABLE_NAME%% A where A.logmeasurement_mrv_id=%%MRV_ID%% ");
    	// Each time limit adds a bind parameter only when it is not -1. Parameters follow in the
    	// order start time, end time, execution id, and the range kept excludes the start and
    	// includes the end.
    	if (startTime != -1) {
    		skeleton.append(" and A.time > ? ");
    	}
    	if (endTime != -1) {
    		skeleton.append(" and A.time <= ? ");
    	}
    	skeleton.append("and A.execution_id=? and ( ");
    	for (int i=1; i <= maxCounters; i++){
    		if (i>1){
    			skeleton.append(" or ");
    		}
    		// String.format turns %%%%CTR_IDS%%%% into %%CTR_IDS%%, one per id column; each is
    		// later filled with the same id list.
    		skeleton.append(String.format("ctr_id_%d in (%%%%CTR_IDS%%%%)", i));
    	}
    	skeleton.append(")");
    	
    	int index = -1;
    		
        StringBuilder tableName = new StringBuilder(getSubsource().getSubCoreDetail().mrv.getTableName());
    	index = tableName.lastIndexOf("_");
    	// For example, LOGMEASUREMENT_mrv becomes LOGMEASUREMENT_TS (as named in the other queries).
    	if (index > 0){
    		tableName.delete(index, tableName.length());
    	}
    	tableName.append("_TS");
    	index = skeleton.indexOf("%%TABLE_NAME%%");
    	
    	if (index > 0) {
			skeleton.replace(index, index+14, tableName.toString());
    	}
    	
    	// CtrIDs
    	StringBuilder counterIds = new StringBuilder();
    	for (IDictionaryCounter counter : this.getCounters()) {
    		counterIds.append(counter.getUniqueName()).append(", ");
    	}
    	// Unique names are joined with comma and space. With no counters the buffer is empty, and
    	// this delete gets a negative start and throws StringIndexOutOfBoundsException.
    	counterIds.delete(counterIds.length() - 2, counterIds.length());

    	index = skeleton.indexOf("%%CTR_IDS%%");
    	// 11 is the length of %%CTR_IDS%%; the search resumes from where the old placeholder
    	// ended.
    	int index2 = index + 11;
    	while (index > 0) {
			skeleton.replace(index, index2, counterIds.toString());
    		index = skeleton.indexOf("%%CTR_IDS%%", index2);
    		index2 = index + 11;
		}
    	
    	String mrvId = Long.toString(getSeriesInfo().getMrvId());
    	index = skeleton.indexOf("%%MRV_ID%%");
    	// The mrv id goes into the text as a literal, not as a bind parameter.
    	skeleton.replace(index, index + 10, mrvId);
    	
    	skeleton.append(" ORDER BY time");
        return skeleton.toString();
    }

	/**
     * Processes the result set of the query returned by getSQL() into one
     * TimeSeriesData per matching counter, holding the points of that counter.
     */
    @Override
	public List<TimeSeriesData> processResultSet(ResultSet results) throws SQLException {
    	// Go through the counter id/value column pairs of each row looking for the requested counters.
		List<TimeSeriesData> seriesHolder = new ArrayList<TimeSeriesData>();
		Map<IDictionaryCounter, List<PointDouble>> counterData = new LinkedHashMap<IDictionaryCounter, List<PointDouble>>();
		while (results.next()) {
        	int columnIndex = 1;
        	long time = results.getLong(columnIndex++);
        	for (int i=0; i<getMaxCounters(); i++) {
        		// Get Counter ID and value
        		int counterId = results.getInt(columnIndex++);
        		double counterVal = results.getDouble(columnIndex++);
        		
        		for (IDictionaryCounter counter : getCounters()) {
        			// Unique names must parse as ints, or NumberFormatException is thrown. The
        			// break keeps a pair from adding a point to more than one counter.
        			int currentId = Integer.parseInt(counter.getUniqueName());
        			if (currentId == counterId) {
        				List<PointDouble> points = counterData.get(counter);
        				if (points == null) {
        					points = new ArrayList<PointDouble>();
        					counterData.put(counter, points);
        				}
        				PointDouble seriesData = new PointDouble((double) time, counterVal);
        				points.add(seriesData);
        				break;
        			}
        		}
        	}
        }
	
        if (counterData.isEmpty()) {
        	// With no matches, one series with a null counter and no points is returned, so the
        	// list always has at least one element.
        	seriesHolder.add(new TimeSeriesData(null, getSeriesInfo(), endTime, getId()));
        }
        for (Map.Entry<IDictionaryCounter, List<PointDouble>> entry : counterData.entrySet()) {
        	// create the TimeSeriesData object for the counter
        	TimeSeriesData timeSeriesData = new TimeSeriesData(entry.getKey(), getSeriesInfo(), endTime, getId());
	
        	// add the counter data to the time series
        	timeSeriesData.addAllPoints(entry.getValue());
        	seriesHolder.add(timeSeriesData);
        }

        return seriesHolder;
    }
    
    /**
     * Gives subclasses read access to the pair count.
     */
    protected final int getMaxCounters() {
		return maxCounters;
	}
}
