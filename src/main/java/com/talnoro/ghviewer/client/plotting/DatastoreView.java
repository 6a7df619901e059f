package com.talnoro.ghviewer.client.plotting;

import com.talnoro.ghviewer.client.DatastoreUpdatesListener;
import com.talnoro.ghviewer.client.SupportedSeries;

import java.util.Collection;
import java.util.List;

/**
 * DatasetView defines an interface for the view on a dataset that is being 'plotted'.
 * Views are created against dataset's with a set of filters.
 *
 */
public interface DatastoreView extends SupportedSeries, DatastoreUpdatesListener
{
	/**
	 * Get the subSource list that this view is displaying. 
	 */
	Collection getSubSourceList();

	/**
	 * Get the start time of this view
	 */
	long getStartTime();

	/**
	 * Get the end time of this view
	 */
	long getEndTime();

	/**
	 * Return true if we are displaying real time data
	 */
	boolean isRealTime();

	/**
	 * @return true if sliding window is in use
	 */
	boolean isUseSlidingWindow();

	/**
	 * @return period using in sliding window
	 */
	long getSlidingWindowPeriod();
	
	/**
	 * Offsets describe each sub-source's item range and time slip; see TimeSlipDetails.
	 */
	TimeSlipDetails[] getOffsets();

	TimeSlipDetails[] getPrimaryOffsets();
    
    /**
     * The filter context is an untyped List, so callers must agree on what its elements are.
     */
    void setFilterContext(List filterContext);
    List getFilterContext();
}
