package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.series.Series2D;

/**
 * Collects Series2D interest and polls for new series while any is registered.
 */
public interface ISubsourceSeriesUpdater
	extends IUpdateController {
	// Registers interest in a subsource allowing series information
	// to be loaded.
	public void registerInterest(Series2D p_seriesInfo);

	// Removes all interest from subsources
	public void removeAllInterest();
}
