/*
 * Builds a query for raw time-series samples of several counters and turns its rows into one
 * TimeSeriesData per counter. getSQL fills a template with parts from getQueryParts, one column
 * per counter and one ? condition per filter. processResultSet then reads each row's time and
 * counter values in the same counter order used for the select list.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.PointDouble;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetSeriesDataStrategy extends DataRetrievalSQLImpl<List<TimeSeriesData>> {
	/**
	 * A bound of -1 leaves that side of the time range open.
	 */
	protected long m_startTime;
	protected long m_endTime;
	
	public GetSeriesDataStrategy(  Collection<IDictionaryCounter> counters, Series1D seriesInfo , IDictionarySubsource subsource, long startTime,long endTime, long testRunId) {
		super( counters, seriesInfo, subsource, testRunId);
		m_startTime = startTime;
		m_endTime = endTime;
	}
	
	
	@Override
	public String getSQL() throws SQLHandlerException {
		String TABLE_NAMES = "%TABLE_NAMES%";
		String TS_COUNTERS = "%TS_COUNTERS%";
		String WHERE_BUFFER = "%WHERE_BUFFER%";
		String MRV_KEYS = "%MRV_KEYS%";
		
		String query = "select " + MRV_KEYS + ", A.time, " + TS_COUNTERS + " from " + TABLE_NAMES + " where " + WHERE_BUFFER
						+ " order by " + MRV_KEYS + ", A.time";
		
		StringBuffer TS_COUNTERS_buffer = new StringBuffer();
		StringBuffer MRV_KEY_buffer = new StringBuffer();
		StringBuffer TABLE_NAMES_buffer = new StringBuffer();
		StringBuffer WHERE_buffer = new StringBuffer();
		List<IDictionaryCounter> indexes = new ArrayList<IDictionaryCounter>();
		
		// Fills the MRV key, table name and where buffers. Each condition below begins with ' and
		// ', so it extends whatever this call wrote to the where buffer.
		this.getQueryParts(getSubsource(), MRV_KEY_buffer, TABLE_NAMES_buffer, WHERE_buffer, indexes);
		
		
		
		// Add all columns to sql query
		for (IDictionaryCounter ctr : getCounters()) {
			TS_COUNTERS_buffer.append("A." + ctr.getUniqueName() + ", ");
		}
		
		// Drops the trailing ', ', so counters X and Y give 'A.X, A.Y'. At least one counter is
		// needed, because an empty buffer makes the start index negative.
		TS_COUNTERS_buffer.delete( TS_COUNTERS_buffer.length() - 2, TS_COUNTERS_buffer.length() );
		
		
		if (getSeriesInfo() != null) {
			for (Series kv : getSeriesInfo().getSeries()) {
				// Parent MRV attributes are compared on alias C and the others on B. The ? markers
				// appear in series order, then start, end and id, and values must be bound in that
				// order.
				WHERE_buffer.append(" and "
						+ (kv.isParentMRV() ? "C." : "B."));
				WHERE_buffer.append(kv.getCounter().getUniqueName() + " = ?");
			}
		}
		

		if (m_startTime != -1){
			// The start bound is inclusive and the end bound below is exclusive.
			WHERE_buffer.append(" and A.time >= ?");
		}
		
		if (m_endTime != -1){
			WHERE_buffer.append(" and A.time < ?");
		}
		
		if (getId() != -1){
			WHERE_buffer.append(" and A.execution_id = ?");
		}

		// replaceAll is used because the MRV key list appears twice, in the select and in the
		// order by.
		query = query.replaceAll(MRV_KEYS, MRV_KEY_buffer.toString() );
		query = query.replaceFirst( TS_COUNTERS,  TS_COUNTERS_buffer.toString() );
		query = query.replaceFirst( TABLE_NAMES,  TABLE_NAMES_buffer.toString() );
		query = query.replaceFirst( WHERE_BUFFER, WHERE_buffer.toString() );

		return query;
	}

	
	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results) throws SQLException {
		
		// calculate position of time column (counter starts from one therefore we do start position + 1)
		List<TimeSeriesData> seriesHolder = new ArrayList<TimeSeriesData>();
		
		// Skips the MRV key columns, one per series entry. With two series entries the time is
		// column 3 and the counters follow from column 4.
		int resetPosition = getSeriesInfo().getSeries().size() + 1;
		
		HashMap<IDictionaryCounter, List<PointDouble>> seriesMap = new HashMap<IDictionaryCounter, List<PointDouble>>();
		
		while (results.next()) {
			int position = resetPosition;
			Double sampleTime = new Double(results.getLong(position++));

			// Each counter consumes exactly one column, in the same order as the select list.
			for (IDictionaryCounter ctr : getCounters()) {
				List<PointDouble> data = seriesMap.get(ctr); // point data is over counter and time
				
				if ( data  == null ) {
					data = new ArrayList<PointDouble>();
					seriesMap.put( ctr, data );
				}
				
				
				Double ctrValue = null;
				// data type 0 is read as an integer value, anything else as a double
				if (ctr.getDataType() == 0) {
					ctrValue = new Double(results.getLong(position++));
				} else {
					ctrValue = new Double(results.getDouble(position++));
				}
				
				data.add(new PointDouble(new Double( sampleTime  ),  ctrValue));
			}
		}
		

		// Iteration follows the HashMap, so the returned list is not in counter order. An empty
		// result set gives an empty list.
		for (Map.Entry<IDictionaryCounter, List<PointDouble>>  entry : seriesMap.entrySet() ){
			TimeSeriesData tsData = new TimeSeriesData(entry.getKey(), getSeriesInfo(), m_endTime, getId() );
			tsData.addAllPoints(entry.getValue());
			seriesHolder.add(tsData);
		}

		return seriesHolder;
	}
	
	
}
