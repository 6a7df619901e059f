package com.talnoro.ghviewer.client.plotting.groupedseries;

import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.SeriesDesc;

/**
 * Listener interface for receiving grouped series events.
 * 
 */
public interface TimeSeriesUpdateListener {
    /**
     * Receives the descriptor of a newly discovered group series.
     */
    void onNewGroupedSeries(SeriesDesc sd);
    
    void onNewData(SubSourceId ssId);
}
