/*
 * Holds one sampled value together with the counter path it was read from.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Counter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.CounterPathUtils;

final class PerfMonEvent implements IDatasourceRaw {
	
	private final String m_counterPath;
	private final double m_counterValue;
	
	public PerfMonEvent(String counterPath, double counterValue) {
		m_counterPath = counterPath;
		m_counterValue = counterValue;
	}

	public String getCounterPath() {
		return m_counterPath;
	}
	
	public double getCounterValue() {
		return m_counterValue;
	}
	
	/**
	 * Parses the stored path into a Counter, whose parents the writer reads as the performance
	 * object and the computer, then copies the sampled value onto it. Any parse failure goes to
	 * the caller.
	 */
	public Counter createCounter() throws Exception {
		Counter ret = CounterPathUtils.parsePath(m_counterPath);
		ret.setCounterValue(getCounterValue());
		return ret;
	}
	
}
