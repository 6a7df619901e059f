/*
 * Supplies the random test datasource to the host. Each call hands out a new TestConfigPanel or a
 * new TestDatasource. The factory reports the name "TestDatasource" and takes its table prefix
 * from a message constant.
 */
package com.talnoro.ghviewer.plugins.test;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.nls.GHMessages;

public class TestDatasourceFactory implements IDatasourceFactory
{
    public static final String PLUGIN_ID = "ghviewer.plugin.test";

    public TestDatasourceFactory()
    {
    }

    public IDatasourceBrowserBranch createBrowserBranch()
    {
        // Returns null, so this factory offers no browser branch.
        return null;
    }

    public IDatasourceConfigPanel createConfigPanel() throws ConfigException
    {
        return new TestConfigPanel();
    }

    public IDatasource createDatasource() throws ConfigException
    {
        return new TestDatasource();
    }

    public String getDatasourceName()
    {
        return "TestDatasource";
    }

    public String getTablePrefix()
    {
        return GHMessages.TestDatasourceFactory_2;
    }
}
