/*
 * Works out, for each database connection pool, which of five rules tables the pool's login can
 * read and write, and caches the answer as a bit mask. getPermissions looks the pool up in a
 * static map and, on a miss, calls X_addPermissions. That method borrows one connection, turns
 * auto-commit off, and runs a SELECT plus an INSERT and DELETE of a marker row against each table,
 * rolling back between checks. Each X_check_ method ORs in its own read and write bits. The
 * finally block rolls back, restores auto-commit and returns the connection to the pool.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.jdbc.IDbConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static members, so every caller shares one permission cache.
 */
public class DBPermissionMgr {
	
	/**
	 * Each name is used both to build the probe SQL and to label the table in log messages.
	 */
	public static final String TABLE_RULESALERTGROUP			= "rulesalertgroup";
	public static final String TABLE_RULESALERTGROUPLINK		= "rulesalertgrouplink";
	public static final String TABLE_RULESALERTSTATUS			= "rulesalertstatus";
	public static final String TABLE_RULESTRIGGERSTATUS			= "rulestriggerstatus";
	public static final String TABLE_RULESCONFIG			    = "rulesconfig";
	
	/**
	 * Each table has a read bit and the next higher write bit, giving ten distinct bits from
	 * 0x0001 to 0x0200 that are ORed into one mask.
	 */
	public static final int FLAG_RULESCONFIG_READ					=  0x0001;	
	public static final int FLAG_RULESCONFIG_WRITE					=  0x0002;	
	public static final int FLAG_RULESALERTGROUP_READ				=  0x0004;	
	public static final int FLAG_RULESALERTGROUP_WRITE				=  0x0008;
	public static final int FLAG_RULESALERTGROUPLINK_READ			=  0x0010;
	public static final int FLAG_RULESALERTGROUPLINK_WRITE			=  0x0020;	
	public static final int FLAG_RULESALERTSTATUS_READ				=  0x0040;
	public static final int FLAG_RULESALERTSTATUS_WRITE				=  0x0080;	
	public static final int FLAG_RULESTRIGGERSTATUS_READ			=  0x0100;
	public static final int FLAG_RULESTRIGGERSTATUS_WRITE			=  0x0200;
	
	private static final String LOGGER_NAME = "client.DBPermissionMgr";
	/**
	 * Marker key written into the id column of each probe row, so the matching DELETE can find
	 * that row again.
	 */
	private static final int DEFAULT_INT_AS_VALUE 		= -1;
	private static final String DEFAULT_INT_AS_STRING 	= "0xFFFFFFFF";	
	/**
	 * Fixed timestamp and text stored in probe rows; the rulesconfig probe row is deleted by
	 * matching this text in both username and hostname.
	 */
	private static final long DEFAULT_TIMESTAMP = 0L;
	private static final String DEFAULT_STRING	= "X";
	
	/**
	 * Keyed by pool instance, with an Integer mask as the value; only successful probes are
	 * stored.
	 */
	private static HashMap m_dbPoolPermissions = new HashMap();
	

	/**
	 * Returns the cached mask for the pool, or probes the database on the first call for that
	 * pool; callers test the result against the FLAG_ constants.
	 */
	public static int getPermissions(
		IDbConnectionPool p_connectionPool) {
		
		Integer permissions = (Integer)m_dbPoolPermissions.get(p_connectionPool);
		Logger log = Logger.getLogger(LOGGER_NAME);
		
		if (permissions == null) {
			
			permissions = X_addPermissions(p_connectionPool);												
									
			if (permissions != null) {
				
				// A null result is never stored, so a failed probe is run again on the next call
				// for the same pool.
				m_dbPoolPermissions.put(p_connectionPool, permissions);	
					
				if (log.isLoggable(Level.INFO)) {
					
					int tmp = permissions.intValue();
					// A bit counts as set when the AND is non-zero; for example, a mask of 0x0007
					// logs rulesconfig as READ/WRITE, rulesalertgroup as READ-ONLY, and the other
					// tables as NONE.
					boolean rulesconfig_r					= ((tmp & FLAG_RULESCONFIG_READ) > 0);
					boolean rulesconfig_w					= ((tmp & FLAG_RULESCONFIG_WRITE) > 0);
					boolean rulesalertgroup_r				= ((tmp & FLAG_RULESALERTGROUP_READ) > 0);
					boolean rulesalertgroup_w				= ((tmp & FLAG_RULESALERTGROUP_WRITE) > 0);
					boolean rulesalertgrouplink_r			= ((tmp & FLAG_RULESALERTGROUPLINK_READ) > 0);
					boolean rulesalertgrouplink_w			= ((tmp & FLAG_RULESALERTGROUPLINK_WRITE) > 0);
					boolean rulesalertstatus_r				= ((tmp & FLAG_RULESALERTSTATUS_READ) > 0);
					boolean rulesalertstatus_w				= ((tmp & FLAG_RULESALERTSTATUS_WRITE) > 0);
					boolean rulestriggerstatus_r			= ((tmp & FLAG_RULESTRIGGERSTATUS_READ) > 0);
					boolean rulestriggerstatus_w			= ((tmp & FLAG_RULESTRIGGERSTATUS_WRITE) > 0);							
					
					Logger.getLogger(LOGGER_NAME).log(Level.INFO, 
								"Database table permissions for connection pool - " +
								p_connectionPool.getDatabaseId() + ": " +
								TABLE_RULESCONFIG				+ ": " + 
								((rulesconfig_r)?((rulesconfig_w)?"READ/WRITE":"READ-ONLY"):((rulesconfig_w)?"WRITE-ONLY":"NONE")) + ", " +
								TABLE_RULESALERTGROUP			+ ": " + 
								((rulesalertgroup_r)?((rulesalertgroup_w)?"READ/WRITE":"READ-ONLY"):((rulesalertgroup_w)?"WRITE-ONLY":"NONE")) + ", " +
								TABLE_RULESALERTGROUPLINK		+ ": " + 
								((rulesalertgrouplink_r)?((rulesalertgrouplink_w)?"READ/WRITE":"READ-ONLY"):((rulesalertgrouplink_w)?"WRITE-ONLY":"NONE")) + ", " +
								TABLE_RULESALERTSTATUS			+ ": " + 
								((rulesalertstatus_r)?((rulesalertstatus_w)?"READ/WRITE":"READ-ONLY"):((rulesalertstatus_w)?"WRITE-ONLY":"NONE")) + ", " +
								TABLE_RULESTRIGGERSTATUS		+ ": " + 
								((rulestriggerstatus_r)?((rulestriggerstatus_w)?"READ/WRITE":"READ-ONLY"):((rulestriggerstatus_w)?"WRITE-ONLY":"NONE")));						 							 						
				}
			} else {
				// No mask is cached here, so a later call will try again.
				log.log(Level.WARNING, "Failed to retrieve database permissions for connection pool: " +   
						p_connectionPool.getDatabaseId());   					
			}
		} 
		
		// 0 has no flags set, so a failed probe reads as no access to any table.
		return (permissions == null) ? 0 : permissions.intValue();				
	}
	

		
	/**
	 * Returns null when getting the connection or statement fails, so the caller can tell a failed
	 * probe from a pool that has no rights.
	 */
	private static Integer X_addPermissions(IDbConnectionPool p_pool) {
		Connection cn = null;
		Statement stmt = null;
		boolean isAutoCommit = false;
		Integer permissions = null;
		
		try {
			// get a connection and statement
			cn = p_pool.getConnection();
			// Auto-commit must be off so the rollbacks can undo the probe inserts; the original
			// setting is remembered so the finally block can put it back.
			isAutoCommit = cn.getAutoCommit();
			if (isAutoCommit) {
				cn.setAutoCommit(false);
			}
			stmt = cn.createStatement();

			if (stmt == null) {
				throw new DBPermissionException("Failed to create statement " +
				    		"for checking database permissions");	
			}
			
			// The product name is compared without regard to case, and the result is passed on to
			// the rulesconfig check.
			boolean isOracleDb =            
				(p_pool.getDatabaseProductName().equalsIgnoreCase("oracle"));
			
			int tmpPermissions	= 0;

			// All checks share one statement. The transaction is rolled back after each check so an
			// error in one cannot abort the next. Each sets its own bits, so their
			// order does not change the result.
			tmpPermissions |= X_check_rulesalertgroup(stmt);
			cn.rollback();
			tmpPermissions |= X_check_rulesalertgrouplink(stmt);
			cn.rollback();
			tmpPermissions |= X_check_rulesalertstatus(stmt);	
			cn.rollback();
			tmpPermissions |= X_check_rulestriggerstatus(stmt);
			cn.rollback();
			tmpPermissions |= X_check_rulesconfig(stmt, isOracleDb);			
						
			// Reached only if every step above ran without a propagated exception; each X_check_
			// method handles its own SQL errors.
			permissions = new Integer(tmpPermissions);			
				
		} catch (ClassNotFoundException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, 
					"ClassNotFoundException while obtaining permissions - " +
					e.getMessage());
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, 
					"SQLException while obtaining permissions - " +
					e.getMessage());
		} catch (DBPermissionException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, 
					"Error while obtaining permissions - " +
					e.getMessage());			
		 } finally {
			
			// The statement is closed before the connection is rolled back and released; a close
			// error is logged and does not stop the release.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"error while closing statement - " + 
					e.getMessage());
				}
			}
			if (cn != null) {									
				try {
					// roll back any changes e.g. inserts / deletes etc
					cn.rollback(); 
					// Auto-commit is turned back on only if it was on at the start, so the pooled
					// connection goes back in the mode it was borrowed in.
					if (isAutoCommit) {
						cn.setAutoCommit(true);
					}
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"error while releasing connection - " + 
					e.getMessage());						
				}
				// Runs even when the rollback fails, so the connection is always handed back to
				// the pool.
				p_pool.releaseConnection(cn);
			}
		}
		return permissions;
	}
		
	/**
	 * Sets the read bit if the SELECT runs, and the write bit if the insert and delete each report
	 * at least one row.
	 */
	private static int X_check_rulesalertgroup(Statement stmt) {
		int permissions		= 0;		
		try {
			// Check Table: RULESALERTGROUP
			//	- check SELECT permission
			//	- check INSERT/DELETE permission
			ResultSet res 	= stmt.executeQuery("SELECT * FROM " + TABLE_RULESALERTGROUP);
			// A refused SELECT throws rather than returning null, which jumps to the catch, so a
			// table that cannot be read never gets its write bit tested.
			if (res != null) {
				permissions |=  DBPermissionMgr.FLAG_RULESALERTGROUP_READ;
			}															
			// Builds literal SQL from the constants; with the marker value this becomes VALUES (
			// -1, 'X' ).
			int insert = stmt.executeUpdate("INSERT INTO " + TABLE_RULESALERTGROUP + 
							" (groupid, name) VALUES ( " + DEFAULT_INT_AS_VALUE + ", '" + DEFAULT_STRING + "' )");															
			int delete = stmt.executeUpdate("DELETE FROM " + TABLE_RULESALERTGROUP + 
							" WHERE groupid = " + DEFAULT_INT_AS_VALUE);															
			// If the insert succeeds but the delete affects zero rows, the table is still reported
			// as not writable.
			if ( (insert > 0) && (delete > 0) ) {
				// both insert/delete successful							
				permissions |= DBPermissionMgr.FLAG_RULESALERTGROUP_WRITE;
			}																																												
														
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"Error while checking for permissions on table: " +
					TABLE_RULESALERTGROUP + " - " + e.getMessage());
		}	
		return permissions;
	}
		
	/**
	 * Same pattern as the rulesalertgroup check, with the marker value in both alertid and groupid
	 * and the delete keyed on alertid.
	 */
	private static int X_check_rulesalertgrouplink(Statement stmt) {
		int permissions	= 0;		
		try {
			// Check Table: RULESALERTGROUPLINK
			//	- check SELECT permission
			//	- check INSERT/DELETE permission
			ResultSet res 	= stmt.executeQuery("SELECT * FROM " + TABLE_RULESALERTGROUPLINK);
			if (res != null) {
				permissions |= DBPermissionMgr.FLAG_RULESALERTGROUPLINK_READ;
			}								
											
			int insert = stmt.executeUpdate("INSERT INTO " + TABLE_RULESALERTGROUPLINK + 
							" (alertid, groupid) VALUES ( " + DEFAULT_INT_AS_VALUE + ", " + DEFAULT_INT_AS_VALUE + " )");									
			int delete = stmt.executeUpdate("DELETE FROM " + TABLE_RULESALERTGROUPLINK + 
							" WHERE alertid = " + DEFAULT_INT_AS_VALUE);												
			if ( (insert > 0) && (delete > 0) ) {
				// both insert/delete successful									
				permissions |=  DBPermissionMgr.FLAG_RULESALERTGROUPLINK_WRITE;										
			}																																												
														
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"Error while checking for permissions on table: " +
					TABLE_RULESALERTGROUPLINK + " - " + e.getMessage());
		}
		return permissions;
	}
	
	/**
	 * Uses prepared statements on the same connection, so the probe row is part of the transaction
	 * that the caller rolls back.
	 */
	private static int X_check_rulesalertstatus(Statement stmt) {
		int permissions = 0;		
		try {
			// Check Table: RULESALERTSTATUS
			//	- check SELECT permission
			//	- check INSERT/DELETE permission								
			ResultSet res 	= stmt.executeQuery("SELECT * FROM " + TABLE_RULESALERTSTATUS);												
			if (res != null) {
				permissions |= DBPermissionMgr.FLAG_RULESALERTSTATUS_READ;
			}				
			
			// The row counts from the insert and delete are ignored; the write bit depends only on
			// neither call throwing.
			X_insert_rulesalertstatus(
				stmt.getConnection());
												
			X_delete_rulesalertstatus(
				stmt.getConnection());												
											
			permissions |=  DBPermissionMgr.FLAG_RULESALERTSTATUS_WRITE;
						
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"Error while checking for permissions on table: " +
					TABLE_RULESALERTSTATUS + " - " + e.getMessage());
		}
		return permissions;
	}	
	
	/**
	 * Returns the delete's row count; any SQLException from preparing or executing it propagates
	 * to the caller after the statement is closed.
	 */
	private static int X_delete_rulesalertstatus(Connection p_connection)
		throws SQLException {
		
		PreparedStatement psDelete 		= null;		
		int iRet = -1;
		
		try {									
					
			String sql = 
				"DELETE FROM " + TABLE_RULESALERTSTATUS + 
				" WHERE alertid = ?";
			
			psDelete = p_connection.prepareStatement(sql);				
			psDelete.setInt(1, DEFAULT_INT_AS_VALUE);							
			iRet = psDelete.executeUpdate();
											
		} finally {
			if (psDelete != null) {
				try {
					psDelete.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
							"Error while closing PreparedStatement for delete " +
							TABLE_RULESALERTSTATUS + " - " + e.getMessage());						
				}
			}			
		}		
		return iRet;
	}	
	
	/**
	 * Inserts one marker row with the fixed id, timestamp and text; it returns the row count and
	 * lets SQL errors propagate like the delete helper does.
	 */
	private static int X_insert_rulesalertstatus(Connection p_connection)
		throws SQLException {
		
		PreparedStatement psInsert 		= null;		
		int iRet = -1;
		
		try {
							
			String sql = 
				"INSERT INTO " + TABLE_RULESALERTSTATUS + 
				" ( alertid, alerttime, message ) VALUES ( ?, ?, ? )";
			
			psInsert = p_connection.prepareStatement(sql);				
			psInsert.setInt(1, DEFAULT_INT_AS_VALUE);			
			psInsert.setLong(2, DEFAULT_TIMESTAMP);
			psInsert.setString(3, DEFAULT_STRING);
										
			iRet = psInsert.executeUpdate();
			
		} finally {
			if (psInsert != null) {
				try {
					psInsert.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
							"Error while closing PreparedStatement for insert " +
							TABLE_RULESALERTSTATUS + " - " + e.getMessage());						
				}
			}			
		}		
		return iRet;
	}	
	

	/**
	 * Mirrors the rulesalertstatus check: the read bit comes from the SELECT, and the write bit is
	 * set when the insert and delete helpers both finish without an exception.
	 */
	private static int X_check_rulestriggerstatus(Statement stmt) {
		int permissions = 0;		
		try {
			// Check Table: RULESTRIGGERSTATUS
			//	- check SELECT permission
			//	- check INSERT/DELETE permission								
			ResultSet res 	= stmt.executeQuery("SELECT * FROM " + TABLE_RULESTRIGGERSTATUS );												
			if (res != null) {
				permissions |= DBPermissionMgr.FLAG_RULESTRIGGERSTATUS_READ;
			}				
			
			X_insert_rulestriggerstatus(
				stmt.getConnection());
												
			X_delete_rulestriggerstatus(
				stmt.getConnection());												
											
			permissions |=  DBPermissionMgr.FLAG_RULESTRIGGERSTATUS_WRITE;
						
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"Error while checking for permissions on table: " +
					TABLE_RULESTRIGGERSTATUS + " - " + e.getMessage());
		}
		return permissions;
	}
	
	/**
	 * Writes the marker row, with the marker text in rulename and identifier and the fixed
	 * timestamp in both time columns.
	 */
	private static int X_insert_rulestriggerstatus(Connection p_connection) 
		throws SQLException {		
		
		PreparedStatement psInsert 		= null;		
		int iRet = -1;
		
		try {		
			
			String sql = 
				"INSERT INTO " + TABLE_RULESTRIGGERSTATUS + 
				" ( triggerid, rulename, identifier, initialtrigger, lasttrigger ) VALUES ( ?, ?, ?, ?, ? )";
			
			psInsert = p_connection.prepareStatement(sql);				
			psInsert.setInt(1, DEFAULT_INT_AS_VALUE);			
			psInsert.setString(2, DEFAULT_STRING);
			psInsert.setString(3, DEFAULT_STRING);
			psInsert.setLong(4, DEFAULT_TIMESTAMP);
			psInsert.setLong(5, DEFAULT_TIMESTAMP);					
			
			iRet = psInsert.executeUpdate();
			
		} finally {
			if (psInsert != null) {
				try {
					psInsert.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
							"Error while closing PreparedStatement for insert " +
							TABLE_RULESTRIGGERSTATUS + " - " + e.getMessage());						
				}
			}			
		}		
		return iRet;
	}	
	
	/**
	 * Removes any row whose triggerid equals the marker value, which includes the row inserted
	 * just before.
	 */
	private static int X_delete_rulestriggerstatus(Connection p_connection)
		throws SQLException {
		
		PreparedStatement psDelete 		= null;		
		int iRet = -1;
		
		try {									
					
			String sql = 
				"DELETE FROM " + TABLE_RULESTRIGGERSTATUS +
				" WHERE triggerid = ?";
			
			psDelete = p_connection.prepareStatement(sql);				
			psDelete.setInt(1, DEFAULT_INT_AS_VALUE);
											
			iRet = psDelete.executeUpdate();
											
		} finally {
			if (psDelete != null) {
				try {
					psDelete.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
							"Error while closing PreparedStatement for delete " +
							TABLE_RULESTRIGGERSTATUS + " - " + e.getMessage());						
				}
			}			
		}		
		return iRet;
	}	
	
	
	/**
	 * The last check in the sequence; no rollback follows it inside the try, so its changes are
	 * undone by the rollback in the caller's finally block.
	 */
	private static int X_check_rulesconfig(Statement stmt, boolean p_isOracleDB) {
		
		int permissions	= 0;		
		try {
			// Check Table: RULESCONFIG
			//	- check SELECT permission
			//	- check INSERT/DELETE permission
			ResultSet res = stmt.executeQuery("SELECT * FROM " + TABLE_RULESCONFIG);
			if (res != null) {
				permissions |= FLAG_RULESCONFIG_READ;
			} 
			// The insert goes through a prepared statement on the same connection, while the
			// delete goes through the shared Statement, so both run in the same transaction.
			int insert = X_insert_rulesconfig(stmt.getConnection());																								
			int delete = stmt.executeUpdate("DELETE FROM " + TABLE_RULESCONFIG + 
					" WHERE username = '" + DEFAULT_STRING + "' AND hostname = '" + DEFAULT_STRING + "'");
			// As with rulesalertgroup, the write bit needs a positive count from both the insert
			// and the delete.
			if ( (insert > 0) && (delete > 0) ) {
				// both insert/delete successful						
				permissions |= FLAG_RULESCONFIG_WRITE;
			}																										
			
		} catch (SQLException e) {
			Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
					"Error while checking for permissions on table: " +
					TABLE_RULESCONFIG + " - " + e.getMessage());
		}
		return permissions;
	}

	/**
	 * Returns the insert's row count, which the caller requires to be positive before it grants
	 * the write bit; SQL errors propagate after the statement is closed.
	 */
	private static int X_insert_rulesconfig(Connection p_connection) 
		throws SQLException {
		
		PreparedStatement psInsertConfig 		= null;		
		int iRet = -1;
		
		try {							
				
				String sql = 
					"INSERT INTO " + TABLE_RULESCONFIG + 
					" ( updatetime, username, hostname, gui, engine ) VALUES ( ?, ?, ?, ?, ? )";
				
				psInsertConfig = p_connection.prepareStatement(sql);				
				psInsertConfig.setLong(1, DEFAULT_TIMESTAMP);
				psInsertConfig.setString(2, DEFAULT_STRING);
				psInsertConfig.setString(3, DEFAULT_STRING);			
				psInsertConfig.setString(4, "");
				psInsertConfig.setString(5, "");
																
				iRet = psInsertConfig.executeUpdate();			
				
		} finally {
			if (psInsertConfig != null) {
				try {
					psInsertConfig.close();
				} catch (SQLException e) {
					Logger.getLogger(LOGGER_NAME).log(Level.WARNING, 
							"Error while closing PreparedStatement for insert " +
							TABLE_RULESCONFIG + " - " + e.getMessage());						
				}
			}			
		}		
			// Not reached if executeUpdate throws, so -1 is only the value before the update runs.
			return iRet;
	}
}
