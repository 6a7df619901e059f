package com.talnoro.ghviewer.client;

import java.util.Iterator;

/*
 * This interface should be implemented by anything that wants to use the
 * DataCleanupProcessor class.
 * The cleanup method is called from the DataCleanupProcessor, where the 
 * data corresponding to the dataCollection identified by the supplied subSourceId
 * and supplied start time to end time, (and by implication the start and end indexes)
 * are removed.
 */
public interface DataCleanupSource
{
	public Iterator getViews();
	public Iterator getDataCollections();
	/**
	 * Called once per gap, lowest first, with indexes already shifted down by rows removed in
	 * earlier calls for that collection.
	 */
	public void cleanup(String subSourceId, long startTime, long endTime, int startIndex, int endIndex);
}
