package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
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
     * Adds the nodes read from the SysStat MRV tables. If a connection, the statement or a query
     * fails, the node is marked as an error. The finally block still closes and releases them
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
        	// one node per host for the system stats
        	ResultSet rs = stmt.executeQuery("select distinct " + SysStatConstants.COUNTER_HOST + " from "
        			+ SysStatDatasourceFactory.TABLE_PREFIX + SysStatConstants.SS_SYSSTAT + "_mrv order by 1");
        	while (rs.next())
        	{
        		p_branchNode.addNode(rs.getString(1), SysStatConstants.SS_SYSSTAT, SysStatConstants.DESC_HOST, null)
        			.addContext(SysStatConstants.COUNTER_HOST, "==", rs.getString(1), true);
        	}
        	// a Processes node, whose contexts (any of the process names) keep every process row, with one node per process name
        	IDatasourceBrowserNode processes = p_branchNode.addNode("Processes", SysStatConstants.SS_PROCESSES, SysStatConstants.DESC_PROCESS_NAME, null);
        	rs = stmt.executeQuery("select distinct " + SysStatConstants.COUNTER_PROCESS_NAME + " from "
        			+ SysStatDatasourceFactory.TABLE_PREFIX + SysStatConstants.SS_PROCESSES + "_mrv order by 1");
        	while (rs.next())
        	{
        		processes.addContext(SysStatConstants.COUNTER_PROCESS_NAME, "==", rs.getString(1), true);
        		processes.addNode(rs.getString(1), SysStatConstants.SS_PROCESSES, SysStatConstants.DESC_PROCESS_NAME, null)
        			.addContext(SysStatConstants.COUNTER_PROCESS_NAME, "==", rs.getString(1), true);
        	}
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
