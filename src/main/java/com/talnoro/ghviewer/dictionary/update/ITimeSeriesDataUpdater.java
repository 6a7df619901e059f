package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

/**
 * Polls registered TimeSeriesData. Removing the last series or clearing all stops polling.
 */
public interface ITimeSeriesDataUpdater
	extends IUpdateController {
	// Registers interest in polling a series for updates
	public void registerInterest(TimeSeriesData p_series);

	// Removes all interest in time series for updates
	public void removeAllInterest();

	// Removes interest from the specific series
	public void removeInterest(TimeSeriesData p_series);
}
