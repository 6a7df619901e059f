/*
 * Builds a query that groups samples into time buckets of summaryInterval. For each bucket it
 * returns the sample count, the bucket time, and the average, minimum and maximum of each counter.
 * The rows then become one summary TimeSeriesData per counter. getSQL uses the same placeholder
 * scheme as the raw series query, with getQueryParts supplying the MRV keys, tables and base
 * conditions. processResultSet reads the columns in the order getSQL selects them.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.SummaryBean;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetSeriesDataSummaryStrategy extends DataRetrievalSQLImpl<List<TimeSeriesData>> {
	private final long m_startTime;
	private final long m_endTime;
	/**
	 * Concatenated into the SQL as the bucket divisor, so it must be non-zero.
	 */
	private final long m_summaryInterval;
	
	public GetSeriesDataSummaryStrategy(  Collection<IDictionaryCounter> counters, Series1D seriesInfo , IDictionarySubsource subsource, long startTime,long endTime, long id, long summaryInterval) {
		super( counters, seriesInfo, subsource, id);
		m_startTime = startTime;
		m_endTime = endTime;
		m_summaryInterval = summaryInterval;
	}
	
	
	@Override
	public String getSQL() throws SQLHandlerException {
		String TABLE_NAMES = "%TABLE_NAMES%";
		String COUNTER_STATS = "%COUNTER_STATS%";
		String WHERE_BUFFER = "%WHERE_BUFFER%";
		String MRV_KEYS = "%MRV_KEYS%";

		// Rows share a bucket when round(A.time / interval) is equal. The reported time multiplies
		// that bucket number back by the interval, and buckets come out in ascending order.
		String query = "select " + MRV_KEYS + ", count(A.time), round( A.time / " + m_summaryInterval + " ) * " + m_summaryInterval + ", " + COUNTER_STATS
						+ " from " + TABLE_NAMES + " where " + WHERE_BUFFER
						+ " group by " + MRV_KEYS + ", round( A.time / " + m_summaryInterval + " ) "
						+ "order by round( A.time / " + m_summaryInterval + " )";

		// Gives three aggregate columns per counter; counter X yields 'avg(A.X), min(A.X),
		// max(A.X)'.
		String statsTemplate = "avg(A.%CTR_NAME%), min(A.%CTR_NAME%), max(A.%CTR_NAME%)";

		
		StringBuffer MRV_KEY_buffer = new StringBuffer();
		StringBuffer TABLE_NAMES_buffer = new StringBuffer();
		StringBuffer WHERE_buffer = new StringBuffer();
		StringBuffer COUNTER_STATS_buffer = new StringBuffer();
		List<IDictionaryCounter> indexes = new ArrayList<IDictionaryCounter>();
		
		this.getQueryParts(getSubsource(), MRV_KEY_buffer, TABLE_NAMES_buffer, WHERE_buffer, indexes);

		// Add all columns to sql query
		for (IDictionaryCounter ctr : getCounters()) {
			COUNTER_STATS_buffer.append(statsTemplate.replaceAll("%CTR_NAME%", ctr.getUniqueName()) + ", ");				
		}

		// Removes the trailing ', '. As in the select list, at least one counter is required.
		COUNTER_STATS_buffer.delete(COUNTER_STATS_buffer.length() - 2,COUNTER_STATS_buffer.length());

		if (getSeriesInfo() != null) {
			for (Series kv : getSeriesInfo().getSeries()) {
				WHERE_buffer.append(" and "	+ (kv.isParentMRV() ? "C." : "B."));
				WHERE_buffer.append(kv.getCounter().getUniqueName() + " = ?");
			}
		}
		

		if (m_startTime != -1) {
			WHERE_buffer.append(" and A.time >= ?");
		}
		
		if (m_endTime != -1){
			// Unlike the raw series query, the end bound is inclusive here.
			WHERE_buffer.append(" and A.time <= ?");
		}
		
		if ( getId() != -1 ) {
			WHERE_buffer.append(" and A.execution_id = ?");
		}

		// The MRV key list is replaced everywhere because it appears in both the select and the
		// group by.
		query = query.replaceAll(MRV_KEYS, MRV_KEY_buffer.toString() );
		query = query.replaceFirst( COUNTER_STATS,  COUNTER_STATS_buffer.toString() );
		query = query.replaceFirst( TABLE_NAMES,  TABLE_NAMES_buffer.toString() );
		query = query.replaceFirst( WHERE_BUFFER, WHERE_buffer.toString() );

		return query;
	}

	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results) throws SQLException {
		// position of the sample count column, followed by the time column and the counter statistics
		List<TimeSeriesData> seriesHolder = new ArrayList<TimeSeriesData>();
		// With n series entries the count is column n+1 and the bucket time is n+2. With one entry
		// and counters X and Y, X's avg, min and max are columns 4-6 and Y's are 7-9.
		int resetPosition = getSeriesInfo().getSeries().size() + 1;
		
		HashMap<IDictionaryCounter, ArrayList<SummaryBean>> seriesMap = new HashMap<IDictionaryCounter, ArrayList<SummaryBean>>();
		
		while (results.next()) {
			int position = resetPosition;
			Double sampleCount = new Double(results.getLong(position++));
			Double sampleTime = new Double(results.getLong(position++));

			for (IDictionaryCounter ctr : getCounters()) {
				ArrayList<SummaryBean> data = seriesMap.get(ctr); // point data is over counter and time
				
				if ( data  == null ) {
					data = new ArrayList<SummaryBean>();
					seriesMap.put( ctr, data );
				}
				
				Double avg = new Double(results.getDouble(position++));
				Double min = new Double(results.getDouble(position++));
				Double max = new Double(results.getDouble(position++));
				data.add(new SummaryBean(sampleTime, sampleCount, avg, min, max));
			}
		}
		

		// Each TimeSeriesData carries the summary interval along with the end time and id. The
		// map's iteration decides the list order.
		for (Map.Entry<IDictionaryCounter, ArrayList<SummaryBean>>  entry : seriesMap.entrySet() ){
			IDictionaryCounter ctr = entry.getKey();
			ArrayList<SummaryBean> values = entry.getValue();
			TimeSeriesData tsData = new TimeSeriesData(ctr, getSeriesInfo(), m_endTime, getId(), m_summaryInterval );
			tsData.addAllSummaries(values);
			seriesHolder.add(tsData);
		}

		return seriesHolder;
	}
}
