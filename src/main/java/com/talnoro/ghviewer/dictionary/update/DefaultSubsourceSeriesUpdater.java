/*
 * Keeps a set of Series2D items whose subsource series should be refreshed, and drives the refresh
 * from the inherited timer. Registering an item starts the timer, and removing all interest stops
 * it. On each tick runUpdate hands the whole set to the SQL handler while holding the same lock
 * that registration uses, so the set cannot change during an update.
 */
package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.ISQLHandler;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series2D;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSubsourceSeriesUpdater
	extends AbstractUpdateController
	implements ISubsourceSeriesUpdater {

	//
	// Instance members
	//

	private final HashSet<Series2D> m_subsourceInfos;

	//
	// Constructors
	//

	// Creates an instance of the subsource info updater
	public DefaultSubsourceSeriesUpdater( ISQLHandler p_sqlHandler,
		long p_updateInterval) {
		// The base class only stores the handler and interval here; no timer exists until the
		// first registration.
		super(p_sqlHandler, p_updateInterval);

		// Init members
		m_subsourceInfos = new HashSet<Series2D>();
	}

	//
	// Interface implementation
	//

	// Registers interest for subsource
	@Override
	public void registerInterest(Series2D p_seriesInfo) {
		// A null item is ignored, so it neither joins the set nor starts the timer.
		if (p_seriesInfo == null) {
			return;
		}

		// The set doubles as the lock shared with runUpdate on the timer thread; registration
		// waits while an update is in progress.
		synchronized (m_subsourceInfos) {
			m_subsourceInfos.add(p_seriesInfo);

			if (m_subsourceInfos.size() != 0) {
				startTimer();
			}
		}
	}

	// Removes all interest in subsource information
	@Override
	public void removeAllInterest() {
		synchronized (m_subsourceInfos) {
			m_subsourceInfos.clear();
			// stopTimer cancels and drops the timer, so a later registerInterest builds a fresh
			// one.
			stopTimer();
		}
	}

	// Performs subsource information update
	@Override
	public void runUpdate() {
		synchronized (m_subsourceInfos) {
			try {
				getSQLHandler().getAvailableSeriesUpdate(
					m_subsourceInfos,
					-1L);
			} catch (SQLHandlerException e) {
				// The failure is only logged; the timer keeps running and the next tick tries
				// again.
				Logger.getLogger(DefaultSubsourceSeriesUpdater.class.getName()).log(
					Level.SEVERE,
					"Failed to update subsource series items",
					e);
			}
		}
	}
}
