/*
 * Defines a browser branch that only sets the given node's title from a message constant, using
 * neither the connection pool nor the date format factory.
 */
package com.talnoro.ghviewer.plugins.test;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.jdbc.DbConnectionPool;

public class TestAgentCondition implements IDatasourceBrowserBranch
{
    public TestAgentCondition()
    {
    }

    public void defineBrowserBranch(IDatasourceBrowserNode p_branchNode, DbConnectionPool p_connectionPool, IDateFormatFactory p_dateFormatFactory)
    {
        p_branchNode.setTitle(GHMessages.TestAgentCondition_treeNodesCurrentNotSupported);
    }

    /**
     * Returns null whatever sub-source id is passed.
     */
    public String[] getCounterGroupings(final String ssid)
    {
        return null;
    }
}
