package com.talnoro.ghviewer.dictionary.update;

/**
 * Callback for timed time series updates. The event carries a start index.
 */
public interface ITimeSeriesDataUpdateListener {
	// Indicates that a timed update of a time series has occured
	void onTimeSeriesDataEvent(TimeSeriesDataEvent p_event);
}
