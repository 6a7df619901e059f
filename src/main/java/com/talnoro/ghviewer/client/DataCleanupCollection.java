/*
 * Read-only, index-based access to time-ordered entries within a sub-source.
 */
package com.talnoro.ghviewer.client;

public interface DataCleanupCollection {
	int getSize();
	
	long getTime(int i);
	
	Range getIndexRange(long timeStart, long timeEnd);
	
	String getSubSourceId();
}
