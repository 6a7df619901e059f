package com.talnoro.ghviewer.api;

import com.talnoro.jdbc.DbConnectionPool;

/**
 * Represents the tree structure of a particular datasource type in the GHViewer browser
 *
 */
public interface IDatasourceBrowserBranch {

    /**
     * Defines the entire branch of the browser tree for the target datasource
     *
     * @param p_rootNode the root node of the branch
     */
    void defineBrowserBranch(IDatasourceBrowserNode p_rootNode, DbConnectionPool pool, IDateFormatFactory dateFormatFactory);

    /**
     * Determines groupings available for a given counter
     * <p>
     * Useful if for example you have a datasource that collects data from multiple servers and each of these servers provides many
     * services.  The datasource can use the host and service counters to uniquely identifiy an object being monitored.
     *
     * @param p_counterId the ID of the counter
     * @return an array of counters IDs that represent the groupings for the query
     */
    String[] getCounterGroupings(String p_counterId);
}
