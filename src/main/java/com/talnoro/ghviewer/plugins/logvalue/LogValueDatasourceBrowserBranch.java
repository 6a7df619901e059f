/*
 * Browser branch for the log value datasource that adds no child nodes. defineBrowserBranch only
 * borrows a pooled connection and opens a statement on it; if either step throws, the node is
 * marked as an error.
 */
package com.talnoro.ghviewer.plugins.logvalue;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.sql.Connection;
import java.sql.Statement;

public class LogValueDatasourceBrowserBranch implements IDatasourceBrowserBranch {
	
	@Override
    public void defineBrowserBranch(
        IDatasourceBrowserNode    branchNode,
        DbConnectionPool          connectionPool,
        IDateFormatFactory        dateFormatFactory
    )
    {
        Connection  cn   = null;
        Statement   stmt = null;
        
        try
        {
            cn = connectionPool.getConnection();
            stmt = cn.createStatement();
        }
        catch (Exception e)
        {
            branchNode.setAsError( "Failed to build nodes" );
            return;
        }
        finally
        {
            // Runs on success and on failure alike: the statement is closed with any close error
            // ignored, and the connection goes back to the pool, including after the early return.
            if (stmt != null)
            {
                try { stmt.close(); } catch (Exception e) { ; }
            }
            if (cn != null)
            {
                connectionPool.releaseConnection(cn);
            }    
        }
        
    }
    
	@Override
	public String[] getCounterGroupings(String ssid) { return null;	}
}
