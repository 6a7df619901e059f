/*
 * Plugs the system-statistics datasource into the host viewer through IDatasourceFactory: each
 * create method returns a new browser branch, config panel or datasource instance, and the two
 * getters return fixed strings naming the datasource and the prefix for its tables.
 */
package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceFactory;

public class SysStatDatasourceFactory implements IDatasourceFactory {
    public static final String PLUGIN_ID = "plugin.custom.SysStat"; //$NON-NLS-1$
    public static final String DATASOURCE_NAME = "SysStatDatasource"; //$NON-NLS-1$
    /**
     * Package-private, unlike the two public constants; callers outside the package reach it
     * through getTablePrefix.
     */
    static final String TABLE_PREFIX = "sysstat_"; //$NON-NLS-1$

    @Override
    public IDatasourceBrowserBranch createBrowserBranch() {
        return new SysStatDatasourceBrowserBranch();
    }

    @Override
    public IDatasourceConfigPanel createConfigPanel() throws ConfigException {
        return new SysStatDatasourceConfigPanel();
    }

    @Override
    public IDatasource createDatasource() throws ConfigException {
        return new SysStatDatasource();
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
