/*
 * Opens a pooled connection and a statement, then closes them again without adding nodes. If
 * either cannot be obtained, the branch node is marked as an error.
 */
package com.talnoro.ghviewer.plugins.testengine;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.sql.Connection;
import java.sql.Statement;

public class TestEngineDatasourceBrowserBranch implements IDatasourceBrowserBranch
{
    public TestEngineDatasourceBrowserBranch()
    {
    }

    public void defineBrowserBranch(IDatasourceBrowserNode p_branchNode, DbConnectionPool p_connectionPool, IDateFormatFactory p_dateFormatFactory)
    {
        Connection cn = null;
        Statement stmt = null;
        try
        {
            cn = p_connectionPool.getConnection();
            stmt = cn.createStatement();
        }
        catch (Exception e)
        {
            // On failure the node is marked and the method returns, and the finally block still
            // releases whatever was obtained.
            p_branchNode.setAsError("Failed to build nodes");
            return;
        }
        finally
        {
            // The statement is closed before the connection goes back to the pool, and close
            // errors are ignored so the release still happens.
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                }
            if (cn != null)
                p_connectionPool.releaseConnection(cn);
        }
    }

    /**
     * Offers no groupings for any sub-source id.
     */
    public String[] getCounterGroupings(final String ssid)
    {
        return null;
    }
}
