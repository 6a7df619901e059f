/*
 * Runs the bucketed summary query from the superclass but appends the results to one existing
 * TimeSeriesData instead of creating new ones. It returns a list holding only that object.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.SummaryBean;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SummarySeriesDataUpdateStrategy extends GetSeriesDataSummaryStrategy {

	private final TimeSeriesData m_dataToUpate;

	public SummarySeriesDataUpdateStrategy(Collection<IDictionaryCounter> counters, Series1D seriesInfo, IDictionarySubsource dictionarySubsource, long startTime, long endTime, long id, long summaryInterval, TimeSeriesData dataToUpdate) {
		super(counters, seriesInfo, dictionarySubsource, startTime, endTime, id, summaryInterval);
		
		m_dataToUpate = dataToUpdate;
	}

	
	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results) throws SQLException {
		// The column offset comes from the target's own series info. With n entries the count is
		// column n+1, the time n+2, and avg, min and max n+3 to n+5.
		int resetPosition = m_dataToUpate.getSeries1D().getSeries().size() + 1;
		ArrayList<SummaryBean> seriesData = new ArrayList<SummaryBean>();
		
		while (results.next()) {
			int position = resetPosition;
			Double sampleCount = new Double(results.getLong(position++));
			Double sampleTime = new Double(results.getLong(position++));

			// Only one counter's three statistics are read per row, so this strategy expects a
			// single counter; any further counter columns are ignored.
			Double avg = new Double(results.getDouble(position++));
			Double min = new Double(results.getDouble(position++));
			Double max = new Double(results.getDouble(position++));
			seriesData.add(new SummaryBean(sampleTime, sampleCount, avg, min,max));
		}

		m_dataToUpate.addAllSummaries(seriesData);
		List<TimeSeriesData> tmpList = new ArrayList<TimeSeriesData>();
		tmpList.add(m_dataToUpate);
		return tmpList;
	}
}
