/*
 * Handles one queued NewDataEvent: a nonzero update count reloads that subsource's time window
 * through DataStore.loadDBData, which also notifies the views, while a zero count does nothing.
 */
package com.talnoro.ghviewer.client;

public class DataUpdateWorker {
	final private NewDataEvent m_event;

	public DataUpdateWorker(NewDataEvent event) {
		m_event = event;
	}

	public NewDataEvent getEvent() {
		return m_event;
	}

	public void process(DataStore store) {
		int count = getEvent().getUpdateCount();
		if (count != 0) {
			// Load the updated rows for this time range from the database.
			X_loadDBData(store, getEvent().getSubsourceId(), getEvent().getStartTime(),
					getEvent().getEndTime());
		}

	}


	private void X_clearRedundantData(DataStore store) {
		store.clearRedundantData();
	}

	private void X_loadDBData(DataStore store, Integer ssid, long start, long end) {
		store.loadDBData(ssid, start, end);
	}
}
