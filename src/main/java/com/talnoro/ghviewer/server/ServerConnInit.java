/*
 * Connection-pool initialiser that does nothing per connection. When the pool is initialised, it
 * reads the database product name and, for MySQL only, alters the database's character set and
 * collation.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.jdbc.DbConnectionPoolInit;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnInit extends DbConnectionPoolInit
{
	private static final Logger LOG = Logger.getLogger("ghviewer.server.dbconninit");
	
	public void initialiseDbConnection(Connection cn) throws SQLException
	{   
	}
    
    public void initialiseDbPool(Connection cn) throws SQLException
    {
    	DatabaseMetaData md = cn.getMetaData();
    	String dbName = md.getDatabaseProductName();
    	md.getDatabaseProductVersion();
    	
    	// The product name is compared ignoring case, so other databases skip this block entirely.
    	if (dbName.equalsIgnoreCase("MySQL"))
    	{
	    	LOG.log(Level.FINE, "Initialising the DB connection pool for MySQL");
	    	
	    	// Set the database to be case-sensitive
	    	Statement stmt = null;
	    	try
	    	{
	    		stmt = cn.createStatement();
	    		stmt.execute("alter database character set latin1 collate latin1_general_cs");
	    	}
	    	finally
	    	{
	    		// The statement is closed even when the alter fails, and the SQLException still
	    		// propagates to the caller.
	    		if (stmt != null)
	    			stmt.close();
	    	}
    	}
    }
}
