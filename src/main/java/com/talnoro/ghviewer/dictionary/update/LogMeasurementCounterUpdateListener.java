package com.talnoro.ghviewer.dictionary.update;

/**
 * Callback contract: implementers receive a LogMeasurementCounterEvent through its single method.
 */
public interface LogMeasurementCounterUpdateListener {
	
	void onLogMeasurementCounterAdded(LogMeasurementCounterEvent p_event);
	
}
