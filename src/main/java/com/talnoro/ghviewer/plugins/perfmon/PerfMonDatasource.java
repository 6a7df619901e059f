/*
 * Collects Windows performance counter samples as a flex datasource. prepareDatasource reads the
 * sampling interval and counter paths from configuration. startupDatasource checks them and starts
 * a PerfMonTimer, which reports each sample back to this object as a PerfMonEvent;
 * shutdownDatasource stops that timer. Calls must go prepare, then startup, then shutdown, because
 * startup reads the fields that prepare fills. Samples are stored through the single
 * PerfMonFlexOnDataWriter.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexDataSource;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexOnDataWriter;
import com.talnoro.ghviewer.plugins.perfmon.impl.CounterPathProviderManager;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerfMonDatasource extends FlexDataSource {
	
	public static final Logger LOG = Logger.getLogger(PerfMonDatasource.class.getName());
	
	static final String FLEX_TYPE = "Windows Performance Monitor";
	private static final String PARENT_SCHEMA_ID = "perfmon_schema_id";
	private static final String FRIENDLY_NAME = GHMessages.PerfMonDatasource_windowsPerfMonitor;

	/**
	 * Set only by startupDatasource and cleared by shutdownDatasource.
	 */
	private PerfMonTimer m_timer;
	private Set<String> m_counterPaths;
	/**
	 * Sampling period in milliseconds, as converted by X_getInterval.
	 */
	private long m_interval;
	private final FlexOnDataWriter m_flexOnDataWriter = new PerfMonFlexOnDataWriter();

	public PerfMonDatasource() {
		super(FLEX_TYPE, PARENT_SCHEMA_ID, FRIENDLY_NAME);
	}

	@Override
	public void prepareDatasource(Config config) throws ConfigException {
		m_interval = X_getInterval(config);
		m_counterPaths = CounterPathProviderManager.getProvider().getCounterPaths(config);
	}

	@Override
	public void startupDatasource() throws DatasourceException {
		// Both checks run before any native counter is opened, so a bad configuration fails before
		// the native library is loaded.
		if (m_counterPaths.isEmpty()) {
			throw new DatasourceException("No counter paths defined.");
		}

		if (m_interval <= 0) {
			throw new DatasourceException("Interval period must be greater than 0. Configured to be " + m_interval);
		}

		getLOG().log(Level.FINE, "Openning Windows Performance Monitor counters...");

		m_timer = new PerfMonTimer(m_counterPaths, m_interval, this);
		m_timer.schedule();

		getLOG().log(Level.FINE, "Running Windows Performance Monitor.");
	}

	@Override
	public void shutdownDatasource() throws DatasourceException {
		// The null check makes a shutdown before startup, or a second shutdown, do nothing.
		if (m_timer != null) {
			getLOG().log(Level.FINE, "Closing Windows Performance Monitor counters...");

			m_timer.cancel();
			m_timer = null;

			getLOG().log(Level.FINE, "Closed Windows Performance Monitor counters.");
		}
	}

	@Override
	public boolean relevantData(IDatasourceRaw raw) {
		return raw instanceof PerfMonEvent;
	}
	
	@Override
	public FlexOnDataWriter getFlexOnDataWriter() {
		return m_flexOnDataWriter;
	}

	/**
	 * The configured value is whole seconds and defaults to "1", so "5" gives 5000 ms. A
	 * non-numeric value such as "2.5" falls back to 1000 ms. "0" or a negative number passes
	 * through here and is rejected later by startupDatasource.
	 */
	private long X_getInterval(Config config) throws ConfigException {
		try {
			return Long.parseLong(config.getString("interval", "1")) * 1000;
		}
		catch (NumberFormatException e) {
			getLOG().log(Level.WARNING, "Failed to retrieve interval value from configuration. Reverting to the default of 1 second.", e);
			return 1000L;
		}
	}

}
