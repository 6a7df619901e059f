/*
 * Summarises the data of one series by time bucket. getSQL fills a template that groups the
 * series' data rows by the eight counter id columns and by ROUND(time / summaryInterval). For each
 * group it returns a row count, the bucket time, and the average, minimum and maximum of each of
 * the eight value columns. processResultSet finds the requested counters among each row's id
 * columns and makes one SummaryBean per match. The beans are then grouped into one TimeSeriesData
 * per counter.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.SummaryBean;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContextAwareGetDataSummaryStrategy extends
		DataRetrievalSQLImpl<List<TimeSeriesData>> {
    /**
     * Fixed number of ctr_id/ctr_val column pairs per data row; the column positions read in
     * processResultSet are derived from it.
     */
    private static final int MAX_COUNTERS = 8;

    private final long m_startTime;
    private final long m_endTime;
    /**
     * Bucket width in time units; it is written into the SQL text as a literal and passed to each
     * TimeSeriesData.
     */
    private final long m_summaryInterval;
    public ContextAwareGetDataSummaryStrategy(List<IDictionaryCounter> counters,  
    		Series1D seriesInfo, IDictionarySubsource subsource, long startTime, long endTime, long id, long summaryInterval) {
    	super(counters, seriesInfo, subsource, id);
        m_summaryInterval = summaryInterval;
        this.m_startTime = startTime;
        this.m_endTime = endTime;
    }

	@Override
	public String getSQL() throws SQLHandlerException {
		
		// Result columns: the 8 counter ids first, then the count at column 9 and the bucket time
		// (ROUND of time over the interval, times the interval) at column 10. From column 11 come
		// one average/min/max triple per counter slot.
		String sqlTemplate = new StringBuilder("SELECT ")
		.append("%%COUNTER_VALUE_COLUMNS%%, COUNT(A.time),  ROUND (A.time / ")
		.append(m_summaryInterval).append(") * ").append(m_summaryInterval).append(", ")
		.append("%%COUNTER_STATS%% FROM %%TABLE_NAME%% A WHERE A.%%MRV_COLUMN%%=")
		.append("%%MRV_ID%% ").toString();
		// Bind parameters appear in the order start time, end time, execution id, and each time
		// parameter is present only when its value is not -1. The range kept excludes the start
		// and includes the end.
		if (this.m_startTime != -1) {
		    sqlTemplate += " and A.time > ?";
		}
		if (this.m_endTime != -1) {
		    sqlTemplate += " and A.time <= ?";
		}
		sqlTemplate = new StringBuilder(sqlTemplate)
		.append(" and A.execution_id=? GROUP BY %%COUNTER_VALUE_COLUMNS%%, ROUND (A.time / ")
		.append(m_summaryInterval).append(")").append("ORDER BY ROUND(A.time / ").append(m_summaryInterval).append(")").toString();
		
		StringBuilder sql = new StringBuilder(sqlTemplate);
		StringBuilder counterValColumns = new StringBuilder();
		
		// counterValColumms
		// ,A.ctr_id_1,A.ctr_id_2,A.ctr_id_3,A.ctr_id_4,A.ctr_id_5,A.ctr_id_6,A.ctr_id_7,A.ctr_id_8
    	for (int i=1; i<=MAX_COUNTERS; i++){
    		counterValColumns.append(",A.ctr_id_").append(i);
    	}
    	// Drops the leading comma, leaving A.ctr_id_1 through A.ctr_id_8 separated by commas.
    	counterValColumns.delete(0, 1);
    	
    	int index = sql.indexOf("%%COUNTER_VALUE_COLUMNS%%");
    	int finish;
    	// The placeholder is 25 characters long and occurs twice, in the select list and the group
    	// by. The index > 0 test holds because the template begins with SELECT.
    	while (index > 0) {
			finish = index + 25;
			sql.replace(index, finish, counterValColumns.toString());
    		index = sql.indexOf("%%COUNTER_VALUE_COLUMNS%%", finish);
		}

    	// Table Name
        String mrvTableName = getSubsource().getSubCoreDetail().mrv.getTableName();
    	StringBuilder tableName = new StringBuilder(mrvTableName);
    	index = tableName.lastIndexOf("_");
    	// Derives the data table from the mrv table name; for example, LOGMEASUREMENT_mrv becomes
    	// LOGMEASUREMENT_TS (as named in the other queries).
    	if (index > 0){
    		// A name with no underscore, or with one only at position 0, is kept whole, so a name
    		// X becomes X_TS.
    		tableName.delete(index, tableName.length());
    	}
    	tableName.append("_TS");
    	index = sql.indexOf("%%TABLE_NAME%%");
    	
    	if (index > 0) {
			sql.replace(index, index+14, tableName.toString());
    	}
    			
    	// Counter statistics
    	StringBuilder counterStats = new StringBuilder();
    	for (int i=1; i<=MAX_COUNTERS;i++){
    		counterStats.append("AVG (A.ctr_val_").append(i).append("), MIN(A.ctr_val_").append(i).append("), MAX(A.ctr_val_").append(i).append("),");
    	}
    	// Removes the comma after the last triple.
    	counterStats.delete(counterStats.length()-1, counterStats.length());
    	index = sql.indexOf("%%COUNTER_STATS%%");
    	
    	while (index > 0) {
			sql.replace(index, index+17, counterStats.toString());
    		index = sql.indexOf("%%COUNTER_STATS%%", index+17);
		}
    	
    	// CtrIDs
    	StringBuilder counterIds = new StringBuilder();
    	for (IDictionaryCounter counter : this.getCounters()) {
    		counterIds.append(counter.getUniqueName()).append(", ");
    	}
    	counterIds.delete(counterIds.length() - 2, counterIds.length());

    	index = sql.indexOf("%%CTR_IDS%%");
    	int index2 = index + 11;
    	while (index > 0) {
			sql.replace(index, index2, counterIds.toString());
    		index = sql.indexOf("%%CTR_IDS%%", index2);
    		index2 = index + 11;
		}
    	
    	index = sql.indexOf("%%MRV_COLUMN%%");
    	// The mrv id column is named after the mrv table, so LOGMEASUREMENT_MRV gives
    	// LOGMEASUREMENT_MRV_id.
    	sql.replace(index, index + 14, mrvTableName + "_id");
    	
    	String mrvId = Long.toString(getSeriesInfo().getMrvId());
    	index = sql.indexOf("%%MRV_ID%%");
    	// The series' mrv id goes into the text as a literal, not as a bind parameter.
    	sql.replace(index, index + 10, mrvId);
    	
		return sql.toString();
	}

	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results)
			throws SQLException {
		// Go through the counter id columns looking for the requested counters.
		List<TimeSeriesData> seriesHolder = new ArrayList<TimeSeriesData>();
		Map<IDictionaryCounter, List<SummaryBean>> summariesByCounter = new LinkedHashMap<IDictionaryCounter, List<SummaryBean>>();
        while (results.next()) {
        	int columnIndex = 1;
        	for (int i=0; i<MAX_COUNTERS; i++) {
        		// getInt returns 0 for a NULL id column. Each requested counter's unique name is
        		// parsed as an int, so a non-numeric name throws NumberFormatException.
        		int counterId = results.getInt(i + 1);
        		for (IDictionaryCounter counter : getCounters()) {
        			int currentId = Integer.parseInt(counter.getUniqueName());
        			if (currentId == counterId) {
        				columnIndex = MAX_COUNTERS+1;
        				double sampleCount = results.getDouble(columnIndex++);
        				double sampleTime = results.getDouble(columnIndex++);
        				// Slot i, counted from 0, has its triple at 11 + 3i. For example, ctr_id_3
        				// (i = 2) reads its average, minimum and maximum from columns 17, 18 and
        				// 19.
        				columnIndex = 11 + (3*i);
        				double average = results.getDouble(columnIndex++);
        				double min = results.getDouble(columnIndex++);
        				double max = results.getDouble(columnIndex++);
        				List<SummaryBean> counterSummaries = summariesByCounter.get(counter);
        				if (counterSummaries == null) {
        					counterSummaries = new ArrayList<SummaryBean>();
        					summariesByCounter.put(counter, counterSummaries);
        				}
        				// No break follows a match, so every requested counter with this id gets a
        				// bean. The LinkedHashMap keeps counters in the order they were first
        				// matched.
        				counterSummaries.add(new SummaryBean(sampleTime, sampleCount, average, min, max));
        			}
        		}
        	}
        }      
        // One series per matched counter. With no matching rows a single series is returned
        // whose counter is null.
        if (summariesByCounter.isEmpty()) {
            summariesByCounter.put(null, new ArrayList<SummaryBean>());
        }
        for (Map.Entry<IDictionaryCounter, List<SummaryBean>> entry : summariesByCounter.entrySet()) {
            // Each series gets the requested end time and the summary interval along with the
            // counter's beans.
            TimeSeriesData timeSeriesData = new TimeSeriesData(entry.getKey(), getSeriesInfo(), m_endTime, getId(), m_summaryInterval);
            timeSeriesData.addAllSummaries(entry.getValue());
            seriesHolder.add(timeSeriesData);
        }

		return seriesHolder;
	}
}
