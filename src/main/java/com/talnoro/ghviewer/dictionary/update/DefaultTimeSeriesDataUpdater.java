package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.ISQLHandler;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.util.HashSet;

/**
 * Polls the SQL handler for new data on each registered TimeSeriesData. It stops once none is
 * left.
 */
public class DefaultTimeSeriesDataUpdater
	extends AbstractUpdateController
	implements ITimeSeriesDataUpdater {

	//
	// Instance members
	//

	private final HashSet<TimeSeriesData> m_dataUpdates;

	//
	// Constructors
	//

	// Creates an instance of the default data updater
	public DefaultTimeSeriesDataUpdater( ISQLHandler p_sqlHandler,
		long p_interval) {
		super(p_sqlHandler, p_interval);

		// Init members
		m_dataUpdates = new HashSet<TimeSeriesData>();
	}

	//
	// Interface implementation
	//

	// Registers interest in a series for updates
	@Override
	public void registerInterest(TimeSeriesData p_series) {
		if (p_series == null) {
			return;
		}

		synchronized (m_dataUpdates) {
			m_dataUpdates.add(p_series);
			// Calling this on every registration is cheap, since it does nothing while a timer
			// exists.
			startTimer();
		}
	}

	// Removes all series
	@Override
	public void removeAllInterest() {
		synchronized (m_dataUpdates) {
			m_dataUpdates.clear();
			stopTimer();
		}
	}

	// Removes interest from the series
	@Override
	public void removeInterest(TimeSeriesData p_series) {
		synchronized (m_dataUpdates) {
			// Removing an unregistered series changes nothing. The timer stops only when the last
			// one goes.
			m_dataUpdates.remove(p_series);

			if (m_dataUpdates.size() == 0) {
				stopTimer();
			}
		}
	}

	// Executes an update
	@Override
	public void runUpdate() {
		synchronized (m_dataUpdates) {
			try {
				getSQLHandler().getSeriesDataUpdate(
					m_dataUpdates,
					-1L);
			} catch (SQLHandlerException e) {
				System.out.println("Data updates failed - "
					+ e.getMessage());
			}
		}
	}
}
