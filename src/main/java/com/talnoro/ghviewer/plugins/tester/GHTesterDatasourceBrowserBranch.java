/*
 * Checks database access for the tester branch of the browser without adding any child nodes.
 * defineBrowserBranch borrows a pooled connection, opens a statement and closes both at once. Any
 * failure marks the branch node as an error, and getCounterGroupings returns null for every job
 * name.
 */
package com.talnoro.ghviewer.plugins.tester;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Browser branch for the tester datasource. It adds no job nodes.
 * 
 */
public class GHTesterDatasourceBrowserBranch implements IDatasourceBrowserBranch {

    @Override
    public void defineBrowserBranch(IDatasourceBrowserNode p_branchNode, DbConnectionPool p_connectionPool, IDateFormatFactory p_dateFormatFactory) {
        Connection cn = null;
        Statement stmt = null;
        try {
            // Only checks that a connection and statement can be obtained
            cn = p_connectionPool.getConnection();
            stmt = cn.createStatement();
        } catch (Exception e) {
            p_branchNode.setAsError("Failed to build nodes");
            // The finally block still runs after this return, so a statement or connection that
            // was already obtained is still cleaned up.
            return;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignore) {
                }
            }
            if (cn != null) {
                // The connection is released whenever one was obtained, including on the error
                // path. If getConnection itself threw, cn stays null and nothing is released.
                p_connectionPool.releaseConnection(cn);
            }
        }
    }

    @Override
    public String[] getCounterGroupings(String p_jobName) {
        return null;
    }

}
