package com.talnoro.ghviewer.dictionary.update;

/**
 * Callback for subsource updates. The event lists the series added.
 */
public interface ISubsourceSeriesUpdateListener {
	// Indicates that a timed update has been performed of subsource series.
	void onTimeSubsourceSeriesEvent(SubsourceSeriesInfoEvent p_event);
}
