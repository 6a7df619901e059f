package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;

import java.util.Set;

public interface CounterProvider {

    /**
     * Creates the configuration panel for editing this datasource's counter settings.
     */
    IDatasourceConfigPanel createEditor();

    /**
     * Returns the counter paths configured in the specified configuration.
     *
     * @param parentDatasourceConfig
     *            the configuration.
     *
     * @return the counter paths specified in the configuration.
     */
    Set<String> getCounterPaths(Config parentDatasourceConfig) throws ConfigException;

}
