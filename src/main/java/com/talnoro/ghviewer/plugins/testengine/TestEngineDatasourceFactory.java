package com.talnoro.ghviewer.plugins.testengine;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;

/**
 * Factory that builds the components for the test engine datasource.
 *
 */

public class TestEngineDatasourceFactory implements IDatasourceFactory {

    /**
     * An id for this plugin.
     */
    public static final String PLUGIN_ID = "ghviewer.plugin.testengines";

    /**
     * The name of the data source.
     */
    private static final String DATASOURCE_NAME = "TestEngineDatasource";

    /**
     * The table prefix.
     */
    private static final String TABLE_PREFIX = "testengine_";

    /*Branch*/
    @Override
    public IDatasourceBrowserBranch createBrowserBranch() {
        // Each factory method returns a new instance on every call; nothing is cached or shared
        // between callers.
        return new TestEngineDatasourceBrowserBranch();
    }

    /*Config panel*/
    @Override
    public IDatasourceConfigPanel createConfigPanel() throws ConfigException {
        return new TestEngineDatasourceConfigPanel();
    }

    /*Data source*/
    @Override
    public IDatasource createDatasource() throws ConfigException {
        return new TestEngineDatasource();
    }

    /*Plugin name*/
    @Override
    public String getDatasourceName() {
        // Fixed name for this datasource; the tester factory returns a different name.
        return DATASOURCE_NAME;
    }

    /*Schema database tables prefix*/
    @Override
    public String getTablePrefix() {
        // Returned as the schema database table prefix for this datasource; it differs from the
        // tester factory's "tester_".
        return TABLE_PREFIX;
    }

}
