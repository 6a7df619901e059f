package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.ISQLHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for polling controllers: a java.util.Timer calls runUpdate every m_updateInterval ms while
 * started. Subclasses decide when to start and stop.
 */
public abstract class AbstractUpdateController
	implements IUpdateController {

	//
	// Private inner classes
	//

	private class UpdateTask
		extends TimerTask {

		//
		// Interface implementation
		//

		@Override
		public void run() {
			// Runs on the Timer's own background thread, not on the caller's thread.
			runUpdate();
		}
	} // End UpdateTask

	//
	// Instance members
	//

	// SQLHandler access
	private final ISQLHandler m_sqlHandler;

	// Update timer
	private final long m_updateInterval;
	private Timer m_timer;
	private boolean m_timerCanStart;

	//
	// Constructors
	//

	// Creates an instance of this controller for the specific SQLHandler
	public AbstractUpdateController( ISQLHandler p_sqlHandler,
		long p_updateInterval) {

		// Init members
		m_sqlHandler = p_sqlHandler;
		m_updateInterval = p_updateInterval;
	}

	//
	// Interface implementation
	//

	// Access SQL handler
	@Override
	public ISQLHandler getSQLHandler() {
		return m_sqlHandler;
	}

	//
	// Protected methods
	//

	// Starts update timer
	protected void startTimer() {
		m_timerCanStart = true;

		// If a timer already exists, its schedule is left as it is, so repeated starts don't
		// restart the 250 ms delay.
		if (m_timer == null) {
			X_resetTimer();
		}
	}

	// Stops update timer
	protected void stopTimer() {
		m_timerCanStart = false;
		X_killTimer();
	}

	//
	// Private methods
	//

	// Stops timer
	private void X_killTimer() {
		if (m_timer != null) {
			// A cancelled Timer can never schedule again, so the field is cleared and the next
			// start builds a new one.
			m_timer.cancel();
			m_timer.purge();
			m_timer = null;
		}
	}

	// Resets timer with update interval
	private void X_resetTimer() {
		X_killTimer();

		// An interval of 0 never schedules. The first run comes 250 ms after start, then one every
		// interval: 5000 gives runs at 0.25 s, 5.25 s, 10.25 s.
		if (m_timerCanStart && m_updateInterval != 0) {
			m_timer = new Timer();
			m_timer.schedule(
				new UpdateTask(),
				250,
				m_updateInterval);
		}
	}
}
