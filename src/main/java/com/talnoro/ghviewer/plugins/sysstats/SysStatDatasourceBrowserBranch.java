package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.sql.Connection;
import java.sql.Statement;

/**
 * @description Implements the rules for building a tree for the CPU stats
 *
 * 
 */
public class SysStatDatasourceBrowserBranch implements IDatasourceBrowserBranch {
	
	// group the stats
	private final String[] PROC_GROUPING = {
			SysStatConstants.COUNTER_HOST, 
			SysStatConstants.COUNTER_PROCESS_NAME, 
			SysStatConstants.COUNTER_PROCESS_ID};

    /**
     * Process rows are grouped by host, then process name, then process id.
     */
    public SysStatDatasourceBrowserBranch() { }

    /**
     * Only a connection and statement are obtained here, and no query is run. If either cannot be
     * obtained, the node is marked as an error. The finally block still closes and releases them
     * after that return.
     */
    public void defineBrowserBranch(IDatasourceBrowserNode p_branchNode,
    								DbConnectionPool p_connectionPool,
    								IDateFormatFactory p_dateFormatFactory) {
    	
        Connection cn = null;
        Statement stmt = null;
        
        try
        {
        	cn = p_connectionPool.getConnection();
        	stmt = cn.createStatement();
        } catch (Exception e) {
        	p_branchNode.setAsError("Failed to build nodes");
        	return;
        } finally {
        	if (stmt != null) try { stmt.close(); } catch (Exception e) {}
        	if (cn != null) p_connectionPool.releaseConnection(cn);
        }
    }

	/**
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserBranch#getCounterGroupings(java.lang.String)
	 */
	public String[] getCounterGroupings(String p_subsourceId) {
		// Subsource ids arrive qualified with the datasource class name. Any other subsource gets
		// null, meaning no grouping.
		if ( p_subsourceId.equals( SysStatDatasource.class.getName() + "." + SysStatConstants.SS_PROCESSES ) ) {
			return PROC_GROUPING;
		}
		return null;
	}
}
