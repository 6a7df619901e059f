package com.talnoro.ghviewer.api;

import com.talnoro.config.ConfigException;

/**
 * Builds the parts of one datasource type: the datasource, its config panel and its browser
 * branch. Only the first two declare ConfigException.
 */
public interface IDatasourceFactory {

	/**
	 * Creates an IDatasource that will be loaded into GHViewer
	 * @return a new datasource
	 */
	public abstract IDatasource createDatasource() throws ConfigException;

    /**
     * Creates a configuration panel for the datasource
     * @return the datasources configuration panel
     */
        public abstract IDatasourceConfigPanel createConfigPanel() throws ConfigException;

    /**
     * Returns a representation of the datasources GHViewer browser tree
     * @return the browser tree branch for the datasource
     */
    public abstract IDatasourceBrowserBranch createBrowserBranch();

    /**
     * Returns the descriptive name of the datasource
     * @return the name of the datasource
     */
    public abstract String getDatasourceName();

    /**
     * Returns the table prefix used by the datasource view
     * @return the table prefix
     */
    public String getTablePrefix();
}
