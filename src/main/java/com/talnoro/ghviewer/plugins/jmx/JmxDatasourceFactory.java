/*
 * Supplies the JMX plugin's parts: each create call returns a new JmxDataSource, config panel or
 * browser branch, and the getters report the fixed datasource name and table prefix jmx.
 */
package com.talnoro.ghviewer.plugins.jmx;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.plugins.jmx.gui.JmxBrowserBranch;
import com.talnoro.ghviewer.plugins.jmx.gui.JmxDatasourceConfigPanel;

public class JmxDatasourceFactory implements IDatasourceFactory
{
	public static final String PLUGIN_ID = "ghviewer.plugin.jmx";
	public static final String DATASOURCE_NAME = "JmxDatasource";
	private static final String TABLE_PREFIX = "jmx";


	public IDatasource createDatasource() throws ConfigException
	{
		return new JmxDataSource();
	}

	public IDatasourceConfigPanel createConfigPanel() throws ConfigException
	{
		return new JmxDatasourceConfigPanel();
	}

	public IDatasourceBrowserBranch createBrowserBranch()
	{
		return new JmxBrowserBranch();
	}

	public String getDatasourceName()
	{
		return DATASOURCE_NAME;
	}

	public String getTablePrefix()
	{
		return TABLE_PREFIX;
	}
}
