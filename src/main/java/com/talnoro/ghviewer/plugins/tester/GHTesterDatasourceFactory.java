package com.talnoro.ghviewer.plugins.tester;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;

/**
 * Factory that builds the components for the tester datasource.
 * 
 * 
 */

public class GHTesterDatasourceFactory implements IDatasourceFactory {

    /**
     * An id for this plugin.
     */
    public static final String PLUGIN_ID = "ghviewer.plugin.ghtester";

    /**
     * The name of the data source.
     */
    private static final String DATASOURCE_NAME = "GHTesterDatasource";

    /**
     * The table prefix.
     */
    private static final String TABLE_PREFIX = "tester_";

    /*Branch*/
    @Override
    public IDatasourceBrowserBranch createBrowserBranch() {
        // Each factory method returns a new instance on every call; nothing is cached or shared
        // between callers.
        return new GHTesterDatasourceBrowserBranch();
    }

    /*Config panel*/
    @Override
    public IDatasourceConfigPanel createConfigPanel() throws ConfigException {
        return new GHTesterDatasourceConfigPanel();
    }

    /*Data source*/
    @Override
    public IDatasource createDatasource() throws ConfigException {
        return new GHTesterDatasource();
    }

    /*Plugin name*/
    @Override
    public String getDatasourceName() {
        // Fixed name for this datasource; the test engine factory returns a different name.
        return DATASOURCE_NAME;
    }

    /*Schema database tables prefix*/
    @Override
    public String getTablePrefix() {
        // Returned as the schema database table prefix for this datasource; it differs from the
        // test engine factory's "testengine_".
        return TABLE_PREFIX;
    }

}
