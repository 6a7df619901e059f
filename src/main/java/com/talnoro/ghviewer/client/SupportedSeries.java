/*
 * Declares access to the supported series and to one series descriptor, found by type, server,
 * category and measurement.
 */
package com.talnoro.ghviewer.client;

import java.util.Collection;

public interface SupportedSeries {
    
    public Collection getSupportedSeries();
	
	public SeriesDesc getSeriesDescriptor(String type, String server, String category, String measurement);

}
