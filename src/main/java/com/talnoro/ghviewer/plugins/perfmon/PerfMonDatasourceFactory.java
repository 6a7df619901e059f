/*
 * Builds the perfmon pieces for the viewer: a new PerfMonDatasource on each call, an empty browser
 * branch, and a configuration editor. The editor comes from CounterPathProviderManager, which is
 * also where the datasource gets its counter paths. Tables for this datasource use the "perfmon"
 * prefix.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.plugins.perfmon.impl.CounterPathProviderManager;

public final class PerfMonDatasourceFactory implements IDatasourceFactory {
	
	public static final String PLUGIN_ID = "ghviewer.plugin.perfmon";
	public static final String DATASOURCE_NAME = "PerfMonDatasource";
	
	private static final String TABLE_PREFIX = "perfmon";
	
	@Override
	public IDatasourceBrowserBranch createBrowserBranch() {
		return new PerfMonDatasourceBrowserBranch();
	}

	@Override
	public IDatasourceConfigPanel createConfigPanel() throws ConfigException {
		return CounterPathProviderManager.getProvider().createEditor();
	}

	@Override
	public IDatasource createDatasource() throws ConfigException {
		return new PerfMonDatasource();
	}

	@Override
	public String getDatasourceName() {
		return DATASOURCE_NAME;
	}

	@Override
	public String getTablePrefix() {
		return TABLE_PREFIX;
	}
	
}
