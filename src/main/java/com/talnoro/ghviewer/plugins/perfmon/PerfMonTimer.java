/*
 * Samples a fixed set of Windows performance counters on a java.util.Timer, using the native
 * PerfmonInterface. The constructor loads the native library, opens each requested counter and
 * keeps only those that opened. schedule reads every kept counter each period and passes each
 * value to the listener as a PerfMonEvent. cancel stops the timer and closes the kept counters.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.api.IDatasourceListener;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.nls.GHMessages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

final class PerfMonTimer extends Timer {
	
	private final IDatasourceListener m_listener;
	private final PerfmonInterface m_pi;
	
	private final long m_interval;
	
	private final Set<String> m_openedPaths;
	
	public PerfMonTimer(Set<String> counterPaths, long interval, IDatasourceListener l) {
		m_interval = interval;
		m_listener = l;
		
		// The library is loaded before X_openCounters calls native methods. m_listener is assigned
		// before that call because it may raise an alert.
		System.loadLibrary("PerfmonInterface");
		m_pi = new PerfmonInterface();
		
		m_openedPaths = X_openCounters(counterPaths);
	}
	
	public Set<String> getOpenedCounterPaths() {
		return m_openedPaths;
	}
	
	public void schedule() {
		// With a zero delay the first sample is taken at once, then one every m_interval
		// milliseconds.
		this.schedule(new TimerTask() {
			
			@Override
			public void run() {
				for (final String counterPath : m_openedPaths) {
					try {
						final double counterValue = m_pi.getDoubleCounterValue(counterPath);
						m_listener.onData(X_createData(counterPath, counterValue));
					}
					catch (PerfmonException e) {
						PerfMonDatasource.LOG.log(Level.WARNING, "Failed to retrieve statistics from counter '"+ counterPath + "'." + e );
					}
				}
			}
			
		}, 0, m_interval);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		
		for (final String counterPath : m_openedPaths) {
			m_pi.closeCounter(counterPath);
		}
	}
	
	private IDatasourceRaw X_createData(String counterPath, double counterValue) {
		return new PerfMonEvent(counterPath, counterValue);
	}
	
	private Set<String> X_openCounters(Set<String> counterPaths) {
		final Set<String> temp = new LinkedHashSet<String>();
		final Set<String> failedPaths = new LinkedHashSet<String>();
		
		for (final String counterPath : counterPaths) {
			if (m_pi.openCounter(counterPath)) {
				temp.add(counterPath);
			}
			else {
				failedPaths.add(counterPath);
			}
		}
		
		// Paths that fail to open are reported once, as a warning and a medium alert. They are
		// never sampled or closed.
		if (!failedPaths.isEmpty()) {
			final String msg = MessageFormat.format(GHMessages.PerfMonTimer_failedToOpenCounter, failedPaths);
			PerfMonDatasource.LOG.log(Level.WARNING, msg);
			m_listener.onAlert(AlertLevelEnum.MEDIUM, msg);
		}
		
		return Collections.unmodifiableSet(temp);
	}
	
}
