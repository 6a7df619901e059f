/*
 * Factory for the log value plugin's parts: a datasource, its browser branch and its configuration
 * panel. Each create call returns a new instance, so datasources made here share no state,
 * including each one's cached metadata.
 */
package com.talnoro.ghviewer.plugins.logvalue;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;

/**
 * Datasource factory implementation to support plotting of log value 
 * measurement data collected in a database.
 * <P>
 */
public class LogValueDatasourceFactory implements IDatasourceFactory {
	public static final String PLUGIN_ID = "plugin.custom.LogValue";
    
    private static final String DATASOURCE_NAME = "LogValueDatasource";
    
    private static final String TABLE_PREFIX = "";
    
    @Override
    public IDatasourceBrowserBranch createBrowserBranch()
    {
        return new LogValueDatasourceBrowserBranch();
    }

    @Override
    public IDatasourceConfigPanel createConfigPanel() throws ConfigException
    {
        return new LogValueDatasourceConfigPanel();
    }

    @Override
    public IDatasource createDatasource() throws ConfigException
    {
        // A fresh LogValueDatasource has no context and no cached metadata, so setContext must be
        // called before it is queried.
        return new LogValueDatasource();
    }


    @Override
    public String getDatasourceName()
    {
        return DATASOURCE_NAME;
    }


    @Override
    public String getTablePrefix()
    {
        return TABLE_PREFIX;
    }
}
