package com.talnoro.ghviewer.dictionary.update;

/**
 * Extends the update controller contract with listener add and remove calls that return booleans,
 * and polling start and stop.
 */
public interface LogMeasurementCounterUpdater extends IUpdateController {
	
	public boolean addListener( LogMeasurementCounterUpdateListener p_listener );

	public boolean removeListener( LogMeasurementCounterUpdateListener p_listener );
	
	void startPolling();
	
	void stopPolling();
	
}
