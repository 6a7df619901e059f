package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.series.InvalidSlotException;
import com.talnoro.ghviewer.dictionary.series.PointDouble;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A strategy for completely updating a series.
 */
public class CompleteSeriesDataUpdateStrategy extends GetSeriesDataStrategy {
	/**
	 * The series that receives the points. processResultSet returns it as a one-element list
	 * instead of building a new series.
	 */
	private final TimeSeriesData m_toUpdate;
	/**
	 * Constructor for the strategy to complete update a series data
	 * Allows to load data based on a time period as well.
	 * @param startTime
	 * @param endTime 
	 * @param testRunId 
	 */
	public CompleteSeriesDataUpdateStrategy(Collection<IDictionaryCounter> counters, Series1D seriesInfo,
			IDictionarySubsource dictionarySubsource, long startTime, long endTime, long testRunId,
			TimeSeriesData dataToUpdate) {
		super(counters, seriesInfo, dictionarySubsource, startTime, endTime, testRunId);
		m_toUpdate = dataToUpdate;
	}

	@Override
	public List<TimeSeriesData> processResultSet(ResultSet results)
			throws SQLException {
		// The time and value columns follow the series key columns; the points read are added to the series being updated.
		Series1D seriesInfo = m_toUpdate.getSeries1D();
		// The time column follows the series key columns of m_toUpdate, not those of the
		// constructor's seriesInfo. With 2 keys the time is column 3 and the value column 4.
		int resetPosition = seriesInfo.getSeries().size() + 1;
		
		List<PointDouble> seriesData = new ArrayList<PointDouble>();
		Double sampleTime = 0.0;
		
		IDictionaryCounter ctr = m_toUpdate.getCounter();
		// The update starts at the requested end time, which the points held raise to the time of
		// the last one (TimeSeriesData.addAllPoints): rows up to that time are held already.
		double lastHeld = Double.NEGATIVE_INFINITY;
		try {
			List<Double> held = m_toUpdate.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getXAxis();
			lastHeld = held.isEmpty() ? lastHeld : held.get(held.size() - 1);
		} catch (InvalidSlotException e) {
			// no point held yet
		}
		while (results.next()) {
			
            int position = resetPosition;
            
            sampleTime = new Double(results.getLong(position++));
            if (sampleTime <= lastHeld) {
                continue;
            }
                
			Double ctrValue;
			// Data type 0 is read as a long and any other type as a double; both are stored as
			// Double.
			if (ctr.getDataType() == 0) {
				ctrValue = new Double(results.getLong(position++));
			} else {
				ctrValue = new Double(results.getDouble(position++));
			}
            
			PointDouble data = new PointDouble(new Double(sampleTime.doubleValue()), ctrValue);
            seriesData.add(data);    
		}

		m_toUpdate.addAllPoints(seriesData);
		List<TimeSeriesData> tmpList = new ArrayList<TimeSeriesData>();
		tmpList.add(m_toUpdate);

		return tmpList;
	}

}
