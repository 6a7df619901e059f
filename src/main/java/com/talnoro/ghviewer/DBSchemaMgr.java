package com.talnoro.ghviewer;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.api.WithConnection;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceData;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.rules.GHRuleContext;
import com.talnoro.ghviewer.server.IUpdateNotificationMgr;
import com.talnoro.ghviewer.utils.SQLUtils;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbMetaData;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.jdbc.DbUtilFactory;
import com.talnoro.lang.Visitor;
import com.talnoro.type.TypeManager;
import com.talnoro.utils.GHDate;
import com.talnoro.utils.throwable.GHException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DBSchemaMgr class manages all database interactions regarding the plug-in.
 */
public class DBSchemaMgr {
	private final Logger LOG = Logger.getLogger("ghviewer.dbschemamgr");

    /** Char sequence inserted between key columns as a separator. */
    private static final String CONCAT_SEPARATOR = " , '|', ";

	/** String identifying an Oracle database. */
	private static final String DB_ORACLE = "Oracle";

	/** String identifying a MySQL database. */
	private static final String DB_MYSQL = "MySQL";
	
	/** Fieldname of the column which holds the row key for identifying the contents
	 * for a particular MRV within the index table. */
	public static final String MRV_KEY_COL = "mrv_key";

	/**
	 * One manager is kept per database ID until removeInstance drops it.
	 */
	private static HashMap<String,DBSchemaMgr> m_dbSchemaMgrList = new HashMap<String,DBSchemaMgr>();	
	
	/** Prepared statement cache. */
	protected DbPreparedStatementPool PREP_STMT_POOL = null;
	
	/** Database ID this class is used for. */
	protected String m_databaseId;		
			
	/** Type mappings for the database being used. */
	protected ApplicationToSqlTypeMappings m_typeMappings;

	/** Type IDs of the datasources whose tables have already been synchronised. */
	protected HashSet<String> m_dbTablesSynchronized = new HashSet<String>();
		
	/**
	 * Flag to indicate whether the connected user is an administrator of the plug-in DB; null
	 * until isAdminUser first asks.
	 */
	protected Boolean m_adminUser = null;
		
	
	/**
	 * Creates a new instance of a DBSchemaMgr for the specified database.
	 * @param p_pool		The connection pool to use for the DBSchemaMgr.
	 * @return				The DBSchemaMgr for the database.
	 * @throws SQLError		if there is a problem opening the connection pool.
	 */
	public static DBSchemaMgr createInstance(IViewerDbConnectionPool p_pool) throws SQLError {
		try {
			String databaseId = p_pool.getDatabaseId();			
			DBSchemaMgr mgr = m_dbSchemaMgrList.get(databaseId);
			
			if (mgr == null) {
				mgr = new DBSchemaMgr(p_pool);
				// A manager is stored only after its constructor succeeds. Any failure is wrapped
				// in SQLError and nothing is cached.
				m_dbSchemaMgrList.put(databaseId, mgr);
			}
			return mgr;
		} catch (Exception ex) {
			throw new SQLError(GHMessages.DBSchemaMgr_failedToInitialiseDB, ex);
		}				
	}

	/**
	 * Removes the specified database reference from this manager.
	 * @param p_databaseId	The database ID to remove.
	 */
	public static void removeInstance(String p_databaseId) {
		DBSchemaMgr mgr = m_dbSchemaMgrList.remove(p_databaseId);
		
		if (mgr != null) {
			// Drops the metadata registered for this pool in the constructor.
			DbMetaData.removeDbMetaData(mgr.PREP_STMT_POOL.getDbConnectionPool());
		}
	}
	
	/**
	 * Private constructor used by {@link #createInstance(IViewerDbConnectionPool)} 
	 * to create the instance for a database.
	 * @param p_pool The connection pool of the database to use
	 */
	private DBSchemaMgr(IViewerDbConnectionPool p_pool) throws GHException {
		m_databaseId = p_pool.getDatabaseId();
		
		LOG.log(Level.FINE, "Creating DBSchemaMgr for database: " + m_databaseId);
		
		// The pool must also be a DbConnectionPool, or the cast fails and createInstance reports
		// it as SQLError. PREP_STMT_POOL is set here, before X_initDbMetaData reads the pool from
		// it.
		PREP_STMT_POOL = new DbPreparedStatementPool((DbConnectionPool) p_pool);
		m_typeMappings = p_pool.getTypeMappings();
		
		// now cache the DB tables and columns for the data sources
		X_initDbMetaData();
	}
	
	/**
	 * Initialises the DbMetaData instance associated with the A3 DbConnectionPool 
	 * instance that we are using.
	 */
	private void X_initDbMetaData() throws GHException {
		DbMetaData.createDbMetaData(PREP_STMT_POOL.getDbConnectionPool());
	}
	
	/**
	 * Finds whether the connected user has administration privileges on the
	 * plug-in data tables: true when the pool's user may create, alter, index and
	 * drop a scratch table, as installing the data tables needs.
	 */
	private boolean X_checkAdminPrivilege() {
		String table = "ghv_admchk_" + Long.toString(System.nanoTime() & 0xFFFFFFFFFFL, 36);
		DbConnectionPool pool = PREP_STMT_POOL.getDbConnectionPool();
		Connection cn = null;
		boolean admin = false;
		try {
			cn = pool.getConnection();
			Statement st = cn.createStatement();
			try {
				st.execute("create table " + table + " (id integer not null)");
				try {
					st.execute("alter table " + table + " add val integer");
					st.execute("create index " + table + "_i on " + table + " (id)");
					admin = true;
				} finally {
					st.execute("drop table " + table);
				}
			} finally {
				st.close();
			}
		} catch (Exception ex) {
			LOG.log(Level.INFO, "The user of " + m_databaseId + " may not install plug-in data tables: " + ex.getMessage());
			admin = false;
		} finally {
			if (cn != null) {
				pool.releaseConnection(cn);
			}
		}
		return admin;
	}
	
	/**
	 * Retrieve the admin user flag, found with a scratch table on the first call.
	 * @return			true if the user has admin privileges on the database.
	 */
	public synchronized boolean isAdminUser() {
		if (m_adminUser == null) {
			m_adminUser = Boolean.valueOf(X_checkAdminPrivilege());
		}
		return m_adminUser.booleanValue();
	}
	
	/**
	 * Gets the type mappings for this database connection.
	 * @return			The type mappings for this database.
	 */
	public ApplicationToSqlTypeMappings getTypeMappings() {
		return m_typeMappings;
	}
	
	/**
	 * The table for a datasource needs to be synchronised with the SQL statements etc.
	 * used by the plug-in to access the datasource. The table names are provided
	 * by the datasource snapshots.
	 * @param p_ds				The datasource for which we need to synchronise the database
	 *                          tables with.
	 * @param p_useInstanceId	If true the instance ID column will be created in the data
	 *                          table. This is required for recording data for later
	 *                          retrieval in reports etc.
	 * @throws SQLError			if there is a problem synchronising the tables.
	 */
	public void synchDBDataTables(Datasource p_ds, boolean p_useInstanceId) throws SQLError, GeneralApplicationError {
		// a datasource that keeps its own tables (flex) has nothing to synchronise
		if (!p_ds.isSchemaManaged()) {
			return;
		}
		// check whether a synchronisation is even required using an in-memory cache of the info
		if(m_dbTablesSynchronized.contains(p_ds.getTypeId())) {
			return;
		}
		LOG.log(Level.INFO, "Synchronizing DB tables for datasource " + p_ds.getName());
		
		Connection cn = null;		
		try {
			cn = PREP_STMT_POOL.getDbConnectionPool().getConnection();
			if(cn == null) {
				throw new SQLError(MessageFormat.format(GHMessages.DBSchemaMgr_allDBConnection, m_databaseId));
			}
			DatabaseMetaData meta = cn.getMetaData();
			Iterator<SubCoreDetail> it = p_ds.getAllSubCoreDetails().iterator();
			while(it.hasNext()) {
				SubCoreDetail scd = it.next();
				MostRecentValue mrv = scd.mrv;
								
				// handle MRV table create/structure verification
				synchronizeTableSchema(meta, cn, p_ds, scd, mrv, p_useInstanceId);	
				
				// also handle the time series table
				synchronizeTableSchema(meta, cn, p_ds, scd, null, p_useInstanceId);
			}
			// store that we've synchronised our DS so that we don't do it repeatedly
			m_dbTablesSynchronized.add(p_ds.getTypeId());
			LOG.log(Level.INFO, "Completed DB table synchronization for " + p_ds.getName());
		} catch (SQLException ex) {
			String msg = MessageFormat.format(GHMessages.DBSchemaMgr_failedToSynChronize, p_ds.getName(), m_databaseId);
			LOG.log(Level.SEVERE, msg, ex);		
			throw new SQLError(msg, ex);
		} finally {
			if(cn != null) {
				PREP_STMT_POOL.getDbConnectionPool().releaseConnection(cn);
			}
		}
	}
	
	/**
	 * Handles synchronization of the database table with the plug-in tables. If no
	 * table is found with the correct name it's created. If the table does already
	 * exist its structure is checked and the tables confirmed to be compatible if
	 * they match.
	 * @param p_md				Database meta data to use when scanning
	 *                          the existing DB tables.
	 * @param p_cn				Database connection to use to get DB info
	 * @param p_ds				The data source we are synchronising tables for.
	 * @param p_scd A3 sub core containing the schema information
	 * @param p_mrv Mrv 
	 * @param p_useInstanceId	boolean to control whether instance Id col needs to be added
	 * @throws SQLError			if there is a problem stepping through tables
	 */
	private void synchronizeTableSchema(DatabaseMetaData p_md, Connection p_cn, Datasource p_ds, SubCoreDetail p_scd, MostRecentValue p_mrv, boolean p_useInstanceId) throws SQLException, SQLError, GeneralApplicationError {
		ResultSet rs = null;
		Statement stmt = null;
		String[] sql;
		List<ICounter> columns;
		String table;
		try {		
			if (p_mrv == null) {
				// use the main time series data table
				sql = p_scd.sqlTableStmt;
				columns = p_scd.getTimeSeries();
				table = p_scd.tableName;
			} else {
				// use the specified MRV table
				sql = p_mrv.getSQLCreateStmt();
				columns = p_mrv.getAllCounters();		
				table = p_mrv.getTableName();
			}
			LOG.log(Level.INFO, "Checking DB table: " + table);
			rs = X_getTableDescription(p_md, table);
			if (rs == null) {
				// no table exists with the correct name so we need to create it
				stmt = p_cn.createStatement();
				// Statements run in list order: create table first, then the post-create
				// statements (storage engine, sequence, unique constraint, index), which need the
				// table to exist.
				for (int i = 0; i < sql.length; i++) {
					stmt.executeUpdate(sql[i]);
				}
				LOG.log(Level.INFO, "Created DB table: " + table);
				return;
			}
			
			// The name as stored by the database is used for the column lookup, so it matches
			// however that database cased the table.
			String nameResolved	= rs.getString("TABLE_NAME");	
			if(!X_checkDBDataTableColumns(p_mrv, nameResolved, columns, p_md, p_useInstanceId)) {
				throw new GeneralApplicationError(MessageFormat.format(GHMessages.DBSchemaMgr_theCountersList, p_ds.getName(), table));
			}
			LOG.log(Level.INFO, "Table columns verified successfully");
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(stmt != null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Extracts the resultset for the supplied table name. This will generate resultsets 
	 * for the DB tables with the exact name as well as the supplied name converted to 
	 * upper and lower case.
	 * @param p_metaData        The JDBC metadata instance.
	 * @param p_tableName		The table name to get a resultset for.
	 * @return					The database tables metadata or null if none is found
	 * @throws SQLException     if a jdbc error occurs.
	 */
	private ResultSet X_getTableDescription(DatabaseMetaData p_metaData, String p_tableName) throws SQLException {
		ResultSet rs = null;
		
		// The name is tried as given, then upper-case, then lower-case, since a database may store
		// unquoted names in either case. The returned set is already positioned on its first row,
		// so callers read TABLE_NAME without calling next().
		if ((rs = p_metaData.getTables(p_metaData.getConnection().getCatalog(), null, p_tableName, null)).next()) {
			return rs;
		}
		else if ((rs = p_metaData.getTables(p_metaData.getConnection().getCatalog(), null, p_tableName.toUpperCase(), null)).next()) {
			return rs;
		}
		else if ((rs = p_metaData.getTables(p_metaData.getConnection().getCatalog(), null, p_tableName.toLowerCase(), null)).next()) {
			return rs;
		}

		return null;
	}
	
	/**
	 * Checks the columns for the plug-in DB data table are consistent with those defined
	 * for the plug-in.
	 * @param p_mrv Mrv 
	 * @param p_tableName	The table to check columns for.
	 * @param p_counters	The counters defining the columns for the table.
	 * @param p_md          The DB metadata to use for analysing the table structure.         
	 * @return				true if the DB table structure is correct.
	 * @throws SQLException 
	 * @throws SQLError 
	 */
	private boolean X_checkDBDataTableColumns(MostRecentValue p_mrv, String p_tableName, List<ICounter> p_counters, DatabaseMetaData p_md, boolean p_useInstanceId) throws SQLError, SQLException {
		try {
				
			List<String> dbCols = new ArrayList<String>();
			List<String> columns = new ArrayList<String>();
			for(ICounter c : p_counters) {
				// skip computed columns which don't exist in the db
				if(!c.testAttribute(16)) {
					columns.add(c.getId().toLowerCase());
				}
			}
								
			Map<String, Integer> tuples = DbUtilFactory.getDbTableUtils(p_md).getColumnMap(p_md, p_tableName, null);
			
			// remove the leading key DB columns from the set to check
			Iterator<String> names = tuples.keySet().iterator();
			if (p_mrv == null) {
				// The skip counts follow the leading key columns written by the create statements.
				// The time series table starts with idx and the MRV id, plus execution_id when
				// instance ids are used. A root MRV table starts with id, and a child MRV table
				// with id and the parent id column. The counts rely on the column map iterating in
				// table column order.
				skip(names, 2);
				
				if (p_useInstanceId) {
					skip(names, 1);
				}
			} else if (p_mrv.getParentMRV() == null) {
				skip(names, 1);
			} else {
				skip(names, 2);
			}
			
			while(names.hasNext()) {
				dbCols.add(names.next().toLowerCase());
			}

			// now check that all plug-in columns are present in the DB
			for(String pluginCol : columns) {
				// Both lists are lower-cased. Only a missing plug-in column fails the check; extra
				// database columns are accepted and types are not compared.
				if(dbCols.contains(pluginCol)) {
					continue;
				}					
				LOG.log(Level.FINE, "Database table " + p_tableName + " is missing column " + pluginCol);
				return false;
			}	
				
			// all tests succeeded so return true
			return true;
		} catch(Exception ex) {
			throw new SQLError(GHMessages.DBSchemaMgr_failedToVerify, ex);
		}
	}
	
	private void skip(Iterator<?> iterator, int skip) {
        while (iterator.hasNext() && skip > 0) {
            skip--;
            iterator.next();
        }
	}
	
	/**
	 * Queries the database for the key values for the datasource we are monitoring
	 * and caches them for future use.
	 * This reads the last timeseries row id for records inserted by the viewer and
	 * caches it so that we can do direct queries to find data. We also cache the mrv
	 * keys (used for joins with the live data) and set the last row id.
	 * @param p_ds			The datasource to retrieve the keys for.
	 */
	public void loadKeysFromDB(Datasource p_ds) throws SQLError {
		if (!p_ds.isSchemaManaged()) {
			return;
		}
		X_loadTSRowIndexValues(p_ds);
		X_loadMRVDBKeyValues(p_ds);
	}
	
	/**
	 * Cache the maximum time series index values so that they use used for retrieving
	 * data from the viewer tables.
	 * @param p_ds			The datasource to retrieve the index values for.
	 */
	private void X_loadTSRowIndexValues(Datasource p_ds) throws SQLError {
		Statement stmt = null;
		Connection cn = null;
		SubCoreDetail scd = null;
		try {
			cn = PREP_STMT_POOL.getDbConnectionPool().getConnection();
			Iterator<SubCoreDetail> it = p_ds.getAllSubCoreDetails().iterator();
			while(it.hasNext()) {			
				scd = it.next();
				String sql = "select max(idx) from " + scd.tableName;
				stmt = cn.createStatement();
				LOG.log(Level.FINER, "Loading TS row index values for table: " + scd.tableName);
				ResultSet rs = stmt.executeQuery(sql);			
				while(rs.next()) {
					// On an empty table max(idx) is SQL NULL, which getLong reads as 0, so the
					// first persisted row gets idx 1.
					scd.dbRowId = rs.getLong(1);
				}
				stmt.close();
			}
		} catch(Exception ex) {
			// scd names the table being read when the failure happened, or null if it happened
			// before the first table.
			throw new SQLError(MessageFormat.format(GHMessages.DBSchemaMgr_failedToRetriveRowIndex, scd == null ? null : scd.tableName, m_databaseId), ex);
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				if(cn != null) {
					PREP_STMT_POOL.getDbConnectionPool().releaseConnection(cn);
				}
			} catch(SQLException ex) {
				throw new SQLError(GHMessages.DBSchemaMgr_failedToRelease, ex);
			}
		}
	}
	
	/**
	 * Retrieves the current DB ID keys for all of the MRV's which are being used
	 * by the data source being monitored. This allows us to cache these for faster
	 * update of the MRV tables.
	 * @param p_ds			The datasource to get MRV keys for.
	 */
	private void X_loadMRVDBKeyValues(Datasource p_ds) throws SQLError {
		Statement stmt = null;
		Connection cn = null;
		MostRecentValue mrv = null;
		try {
			cn = PREP_STMT_POOL.getDbConnectionPool().getConnection();
			Iterator<MostRecentValue> it = p_ds.getMostRecentValueDatasources().iterator();
			while(it.hasNext()) {
			
				mrv = it.next();
				String sql = null;
			
				// retrieve the parent MRV id and prepare SQL to get all keys for this cache
				MostRecentValue parent = mrv.getParentMRV();
				List<ICounter> ctrs = new ArrayList<ICounter>(mrv.getIndexCounters());
				if(parent == null) {
					// A root MRV has no parent id column, so the literal -1 is selected in its
					// place. This reproduces the parent_id of -1 that persistToDB passes for the
					// first packet of a message, so loaded keys match the keys built in
					// persistMRV.
					ICounter c = new Counter("-1", "", "", 0);
					ctrs.add(0, c);
					sql = "select id, " + concatKeyColumns(ctrs, null) + " from " + mrv.getTableName();
				} else {
					ICounter c = new Counter(parent.getTableName() + "_id", "", "", 0);
					ctrs.add(0, c);
					sql = "select id, " + concatKeyColumns(ctrs, null) + " from " + mrv.getTableName();
				}
			
				stmt = cn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				long maxId = 0;
				while(rs.next()) {
					// Column 1 is the row id and column 2 the mrv_key string built by
					// concatKeyColumns.
					String key = rs.getString(2);
				
					long id = rs.getLong(1);
					if(id > maxId) {
						maxId = id;
					}
					mrv.addDBKeyValue(key, id);
				}
				LOG.log(Level.FINER, "Loaded MRV key index values for table: " + mrv.getTableName());
				stmt.close();
			}
		} catch(Exception ex) {
			throw new SQLError(MessageFormat.format(GHMessages.DBSchemaMgr_failedToRetrieve, mrv == null ? null : mrv.getName(), m_databaseId), ex);
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				if(cn != null) {
					PREP_STMT_POOL.getDbConnectionPool().releaseConnection(cn);
				}
			} catch(SQLException ex) {
				throw new SQLError(GHMessages.DBSchemaMgr_failedToReleaseSQL, ex);
			}
		}
	}

	private String concatIndexes(String p_output, List<ICounter> p_indexCols, String p_qualifier) {
        // An empty list returns the output unchanged, even when it is null.
        if (p_indexCols.size() == 0) {
            return p_output;
        }
		if(p_output == null) {
			p_output = "";
		}
		if(p_qualifier == null) {
			p_qualifier = "";
		}
		// When output already holds columns, ", " joins the new group as further concat arguments.
		if(p_output.length() > 0) {
			p_output += ", ";
		}
        for (Iterator<ICounter> it = p_indexCols.iterator(); it.hasNext();) {
            p_output += p_qualifier + it.next().getId() + CONCAT_SEPARATOR;
		}
		// drop the trailing ", " of the last separator
		p_output = p_output.substring(0, p_output.length() - 2);
		return p_output;
	}
	
    private String concatColumns(String p_output) {
		// Empty input yields a single space instead of a key expression.
		if((p_output == null) || (p_output.length() == 0)) {
			return " ";
		}
		String name = m_typeMappings.getDatabaseProductName();
        if (name.equalsIgnoreCase(DB_ORACLE) || name.contains("DB2")) { 
            p_output = p_output.replaceAll(",", "||");
        } else {                	
    		p_output = "concat( " + p_output + " )";
        }
		
		p_output += " as " + MRV_KEY_COL;
		return p_output;
	}

	private String concatKeyColumns(List<ICounter> p_keyCols, String p_qualifier) {
		String s = "" ;
		p_qualifier = p_qualifier == null ? "" : p_qualifier;
        for (Iterator<ICounter> it = p_keyCols.iterator(); it.hasNext();) {
            s += p_qualifier + it.next().getId() + CONCAT_SEPARATOR;
		}
		// Every column is followed by CONCAT_SEPARATOR and only the last two characters are cut,
		// so the expression still ends in '|'. Columns -1, a and b give "-1 , '|', a , '|', b ,
		// '|'", which concatenates to "-1|<a>|<b>|".
		s = s.substring(0, s.length() - 2);
        
		String name = m_typeMappings.getDatabaseProductName();
        if (name.equalsIgnoreCase(DB_ORACLE) || name.contains("DB2")) { 
            // Oracle and DB2 concatenate with ||, so each comma in the argument list becomes ||.
            s = s.replaceAll(",", "||");
        } else if(name.contains("Microsoft")) {
        	// For Microsoft products each piece is cast to VARCHAR(255) and joined with +. Without
        	// the casts, + would add numeric columns instead of joining them as text.
        	s = "CAST(" + s.replaceAll(",", " AS VARCHAR(255)) + CAST(") + " AS VARCHAR(255))";
        } else {                	
    		s = "concat( " + s + " )";
        }
        
		s += " as " + MRV_KEY_COL;
		return s;
	}
	
    /**
     * Synchronized because dbRowId and the MRV key caches are read and updated for every row.
     * Concurrent calls on one manager could otherwise hand out the same idx or insert the same MRV
     * key twice.
     */
    public synchronized void persistToDB(DatasourceDataEvent evt, Long p_instanceId, IUpdateNotificationMgr p_updMgr) throws java.lang.ClassNotFoundException, java.sql.SQLException, GeneralApplicationError {
        IDatasourceRaw data = evt.getData();
        if(data instanceof DefaultDatasourceData) {
            Message body = ((DefaultDatasourceData)data).getMessage();
            Datasource ds   = evt.getSource();
    		
    		if(LOG.isLoggable(Level.FINE)) {
    		    LOG.log(Level.FINE, "Persisting msg: " + body);
    		}		
    		MessageField time = body.get(0);        
            if(time == null) {
            	LOG.log(Level.WARNING, "Empty message specified for persistence - ignored");
            	return;
            }
            // When the first field is not named time, the current time is used instead, and that
            // first field stays in the body to be persisted as a subsource entry.
            if(!time.getName().equals("time")) {
            	// can't assume the first entry in the msg is the time so we help it
            	time = new MessageField("time", GHDate.createDateTime());
            } else {
            	// remove the first entry as it's the time field (handled separately)
            	body.remove(0);
            }
            
    		long parent_mrv_id = -1;        
            for (Iterator flds = body.iterator(); flds.hasNext();) {
                MessageField fld = (MessageField) flds.next(); 

                SubCoreDetail scd = ds.getSubCoreDetail(fld.getName(), false);
                Message msg = (Message) fld.getValue();
                MessageField field = msg.get(0);
                        
                if(!field.containsMessage()) {
            		// persist plain non-collection packet
            		msg.add(0, time);
            	    long mrv_id = persistToDB(msg, evt, scd, parent_mrv_id, p_instanceId);
    
            	    // The MRV id of the first plain packet becomes the parent id for every later
            	    // field in this message, including collection rows. Collection rows never set
            	    // it, so collection rows that come before any plain packet get -1.
            	    if (parent_mrv_id < 0) {
                    	parent_mrv_id = mrv_id;
                    }
                    
                    if(p_updMgr != null) {
    	                PendingUpdateItem item = new PendingUpdateItem(scd.numericId, msg);
    	                p_updMgr.addUpdateEvent(item);
                    }
                }
                else {
                    // handle collection persistence
                    for (Iterator sm = msg.iterator(); sm.hasNext(); ) {
        
                        Message msg1 = (Message) ((MessageField) sm.next()).getValue();
            
                        msg1.add(0, time);
                    
                        persistToDB(msg1, evt, scd, parent_mrv_id, p_instanceId);                
                        
                        if(p_updMgr != null) {
    	                    PendingUpdateItem item = new PendingUpdateItem(scd.numericId, msg1);
    	                    p_updMgr.addUpdateEvent(item);                        
                        }
                    }
                }
            }
        }
        else{
        	if(data instanceof WithConnection){
        		WithConnection work = (WithConnection)data; 
        		Connection conn = PREP_STMT_POOL.getDbConnectionPool().getConnection();
        		try {
        			work.call(conn,p_instanceId);
        			// The commit happens only when auto-commit is off. Any exception from the work
        			// or the commit is passed to work.onExeception and not rethrown, and the
        			// connection is released in every case.
        			if (!conn.getAutoCommit()) {
        				//assume that client has finished all transation work and can simply commit.
        				//TODO move transaction management to attached connection decorator 
        				// so that work.call can commit/rollback where required.
        				conn.commit();
        			} 
        			
        		} catch(Exception e){
        		    work.onExeception(e);
        		} finally {
        			PREP_STMT_POOL.getDbConnectionPool().releaseConnection(conn);
        		}
        	}
        	else if(data != null){
        		LOG.log(Level.SEVERE, "what is a " + data.getClass().getName());
        	} else {
                LOG.log(Level.SEVERE, "null received");
        	}
        	
        }
    }
    
    /**
     * Persists the MRV row for the message and then the time series row
     * referencing it.
     * @param msg The A3 message with schema conforming to the counters for its source
     * @param evt The event to be persisted
     * @param scd The data source bring persisted
     * @param id The identifier for the data source
     * @param instanceId identifies the control which is streaming the data
     * @return The key value of the MRV row.
     */
    private long persistToDB(Message msg, DatasourceDataEvent evt, SubCoreDetail scd, long id, Long instanceId) throws java.lang.ClassNotFoundException, java.sql.SQLException, GeneralApplicationError {    	
    	    	
    	// 1. persist all MRVs for the datasource (and related by the mrv index fields)
    	//		(consisting of the index & value columns of the snapshot)
		// 2. persist the received message to the datasource table

		long mrv_id;			// id of dependent MRV
		// The MRV row is written first because the time series row stores its id and the table's
		// foreign key references it.
		mrv_id = persistMRV(msg, scd, id);	
				
		// and now handle the complete datasource in one go
		persistDatasource(msg, scd, mrv_id, instanceId);
		
		return mrv_id;
    }
    
    /**
     * Handles persistence of all TS data for a datasource.
     * @param msg 		The A3 message containing the data.
     * @param scd 		The A3 subcore which contains persistence info for this data.
     * @param autoId	The id for the datasource.
     */
    private void persistDatasource(Message msg, SubCoreDetail scd, long autoId, Long instanceId) throws java.lang.ClassNotFoundException, java.sql.SQLException {
    	PreparedStatement stmt = null;
    	try {
    		int position = 1;
    		LOG.log(Level.FINEST, "Persisting message for subsource: " + scd.friendlyName);
    		List<ICounter> counters = scd.getTimeSeries();
    		if(counters.size() <= 1) {
    			// no real counters to persist
    			LOG.log(Level.FINEST, "Message ignored because only time counter is present");
    			return;
    		}

    		if(msg.getChild("time") == null) {
    		    msg.add(new MessageField("time", GHDate.createDateTime()));
    		}
    		
    		stmt = PREP_STMT_POOL.prepareStatement(scd.sqlInsertStmt);
    		// dbRowId is incremented in place and used as the new idx. It must first be seeded
    		// from max(idx) by loadKeysFromDB so new rows continue after those already stored.
    		stmt.setLong(position++, scd.dbRowId += 1L);
    		stmt.setLong(position++, autoId);
    		// An instance id must be given exactly when the insert statement was built with
    		// p_useInstanceId, because the placeholder count was fixed then.
    		if(instanceId != null) {
    			stmt.setLong(position++, instanceId.longValue());
    		}
    		// setParams increments before each set, so position is moved back to the last index
    		// already used. Without an instance id, idx takes 1 and the MRV id takes 2, leaving
    		// position at 3. It is reduced to 2, so the first counter lands at 3.
    		position--;

    		setParams(position, stmt, msg, counters);
    		stmt.execute();
    	} finally {
    		if(stmt != null) {
    			PREP_STMT_POOL.releaseStatement(stmt);
    		}
    	}
    }        
    	    
    /**
     * Handles persistence of all index and value columns in selected MRV. Similar logic 
     * to the MRV driver is used to determine which messages to use for the MRV and which
     * to add. If a message is present with the same key values we assume it's an update
     * and the existing record is updated rather than inserted.
     * @param msg 			The A3 message containing all data.
     * @param scd 			The A3 subcore which contains persistence info for this data.
     * @param parent_id     The mrv id from the parent table if this is a sub-mrv table.
     * @return              The key value of the MRV table inserted.
     */
    private long persistMRV(Message msg, SubCoreDetail scd, long parent_id) throws java.lang.ClassNotFoundException, java.sql.SQLException, GeneralApplicationError {    	    	    
    	PreparedStatement stmt = null;
    	MostRecentValue mrv = scd.mrv;
		try {				
			LOG.log(Level.FINEST, "Persisting message for MRV: " + mrv.getName());
    		List<ICounter> idxCounters = mrv.getIndexCounters();
			List<ICounter> valCounters = mrv.getValueCounters();				
			
			if(idxCounters.isEmpty() || valCounters.isEmpty()) {
				// column struct for MRV is incorrect (should have both index and value cols)
				throw new GeneralApplicationError(GHMessages.DBSchemaMgr_errorMRV + mrv.toString());
			}
			// The cache key is the parent MRV id followed by each index value, each ending in "|".
			// For example, parent_id -1 with index values x and y gives "-1|x|y|". It must equal
			// the mrv_key strings loaded by X_loadMRVDBKeyValues, or a key already in the table is
			// taken as new and inserted again.
			String key = parent_id + "|";
            for (Iterator<ICounter> it = idxCounters.iterator(); it.hasNext();) {
                MessageField fld = msg.get(it.next().getId());
				key += fld.getValue() + "|";
			}
						
			Long keyId = null;
			if((keyId = mrv.getDBKeyValue(key)) == null) {
				// no DB id for this key combo so it must be a new one
				keyId = new Long(insertMRVItem(mrv, msg, idxCounters, valCounters, parent_id));
				// The new id is cached under the key, so later messages with the same key update
				// this row instead of inserting.
				mrv.addDBKeyValue(key, keyId);
			} else {
				// update an existing entry
				stmt = PREP_STMT_POOL.prepareStatement(mrv.getSQLUpdateStmt());
				setParams(0, stmt, msg, valCounters);
				// The where-id placeholder follows the value placeholders. With three value
				// counters, the id is parameter 4.
				stmt.setLong(valCounters.size() + 1, keyId);
				stmt.execute();
			}
			return keyId;
		} finally {
    		if(stmt != null) {
    			PREP_STMT_POOL.releaseStatement(stmt);
    		}
    	}
    }
            
    private long insertMRVItem(MostRecentValue mrv, Message msg, 
    		List<ICounter> idxCounters, List<ICounter> valCounters, long id) throws java.lang.ClassNotFoundException, java.sql.SQLException {
    	PreparedStatement stmt = null;
    	String databaseType = m_typeMappings.getDatabaseProductName();

       	try {
       		if (databaseType.equals(DB_ORACLE)) {
    			stmt = PREP_STMT_POOL.prepareCall(mrv.getSQLInsertStmt());
    			int offset = 0;
    			// id > 0 means there is a parent MRV; its id is parameter 1 and shifts the rest by
    			// one. This must match createSQLInsertStmt(MostRecentValue), which adds the parent
    			// column only when getParentMRV() is set.
    			if (id > 0) {
					stmt.setLong(1, id);
	    			offset = 1;
    			}
    			setParams(offset, stmt, msg, idxCounters);
				setParams(idxCounters.size()+offset, stmt, msg, valCounters);
				((CallableStatement)stmt).registerOutParameter(idxCounters.size() + valCounters.size() + offset + 1,java.sql.Types.INTEGER);
				stmt.execute();
				return((CallableStatement)stmt).getLong(idxCounters.size() + valCounters.size() + offset + 1);
				
			} else {
    			// Outside Oracle the id is read from the generated keys of the insert, and -1 is
    			// returned when none are reported.
    			stmt = PREP_STMT_POOL.prepareStatement(mrv.getSQLInsertStmt(), Statement.RETURN_GENERATED_KEYS);
    			int offset = 0;
    			if (id > 0) {
					stmt.setLong(1, id);
	    			offset = 1;
    			}
    			setParams(offset, stmt, msg, idxCounters);
				setParams(idxCounters.size()+offset, stmt, msg, valCounters);
				stmt.execute();
				ResultSet rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					return rs.getLong(1);
				}
				return -1;
			}

    	} finally {
    		if(stmt != null) {
    			PREP_STMT_POOL.releaseStatement(stmt);
    		}
    	}
    }
    
    /**
     * idx is the last parameter index already used; each written value increments it first, so
     * passing 0 fills from parameter 1. Skipped computed counters take no index.
     */
    private void setParams(int idx, PreparedStatement stmt, Message amsg, Collection<ICounter>fields) throws java.sql.SQLException {
        for(Iterator<ICounter> it = fields.iterator(); it.hasNext();) {
    		ICounter fld = it.next();
    		// skip virtual counters for persistence
    		if(fld.testAttribute(16)) {
    			continue;
    		}
    		MessageField a3fld = amsg.get(fld.getId());
    		if((a3fld == null) || (a3fld.getValue() == null)) {
    			idx++;
    			stmt.setNull(idx, m_typeMappings.getJDBCType(fld.getType()));
    		}
    		else {
    			Object fldValue = a3fld.getValue();
    			if(fldValue instanceof String) {
    				String strValue = (String)fldValue;
                    if (strValue.length() > fld.getSize()) {
    					idx++;
                        // Strings longer than the counter size are cut to size - 1 characters.
                        // With size 10, a 12-character value keeps its first 9.
                        stmt.setString(idx, strValue.substring(0, fld.getSize() - 1));
                    } else {
    					idx++;
                        stmt.setString(idx, strValue);
                    }
    			}
                else if (fldValue instanceof Number){
					if(fldValue instanceof Double) {
						Double d = (Double)fldValue;
					    // NaN is stored as SQL NULL of the counter's JDBC type. Floats are handled
					    // the same way below.
					    if(d.isNaN()) {
						    idx++;
						    stmt.setNull(idx, m_typeMappings.getJDBCType(fld.getType()));
					    }
					    else {
						    idx++;
						    stmt.setDouble(idx, d);
					    }
					}
					else if(fldValue instanceof Float) {
						Float f = (Float)fldValue;
						if(f.isNaN()) {
							idx++;
							stmt.setNull(idx, m_typeMappings.getJDBCType(fld.getType()));
						}
						else {
							idx++;
							stmt.setDouble(idx, f.doubleValue());
						}
					}
					else{
						// Any other Number is stored through longValue, so a fractional part is
						// dropped. A BigDecimal of 2.7 is stored as 2.
						long l = ((Number)fldValue).longValue();
						idx++;
	    				stmt.setLong(idx, l);
					}
    			} 
                else if(fldValue instanceof Date) {
                	Date date = (Date)fldValue;
					idx++;
                	// Dates are stored as epoch milliseconds in a long, which X_getRows reads back
                	// with getLong.
                	stmt.setLong(idx, date.getTime());
                }
    			else if(fldValue instanceof Boolean) {
    				Boolean val = (Boolean)fldValue;
					idx++;
    				// Booleans are stored as "1" or "0"; X_getRows reads back only "1" as true.
    				stmt.setString(idx, new String(val.booleanValue() ? "1" : "0"));
    			}
    			else {
					idx++;
    				LOG.log(Level.SEVERE, "Unsupported A3 data type: " + fld + " - " + TypeManager.getTypeString(a3fld.getType()));
    			}
    		}
    	}    	
    }

	/**
	 * @param mrv			The MRV on which to conduct the query
	 * @param fromDate   	The start date to get data from
	 * @param counters  	The data structure of the entries being returned.
	 * @return The list of objects as A3 Messages which comprise the query's return set
	 */
	public synchronized ArrayList<Message> retrieveFromDB(MostRecentValue mrv, long fromDate, List<ICounter> counters) throws java.lang.ClassNotFoundException, java.sql.SQLException {
		PreparedStatement stmt = null;
		
		try {
			LOG.log(Level.FINER, "Using SQL statment: " + mrv.getSQLSelectStmt());	
			stmt = PREP_STMT_POOL.prepareStatement(mrv.getSQLSelectStmt());			
			stmt.setLong(1, fromDate);

			stmt.execute();
			if(LOG.isLoggable(Level.FINE)) {
			    LOG.log(Level.FINE, "Getting from db for: " + mrv.getName() + " [" + new java.util.Date(fromDate) + "]");
			}
			
			
			List<ICounter> ctrs = new ArrayList<ICounter>(counters.size());
			ctrs.addAll(counters);
			// The id column is prepended so each returned message starts with the MRV row id.
			ctrs.add(0, new Counter("id", "id", "id", 0));

			return X_getRows(stmt.getResultSet(), ctrs);
		} finally {
			if(stmt != null) {
				PREP_STMT_POOL.releaseStatement(stmt);
			}		
		}		
	}
	
	/**
	 * Retrieves all data items for the specified mrv and related ts data.
	 * This implementation returns the result set as a list of Messages for convenience and 
	 * situations when all messages are needed. Thus if a large datasource message 
	 * volume is expected the caller should ensure that the date range sought is 
	 * limited.
	 *
	 * @param mrv			The MRV to run this query for.
	 * @param fromDate   	The start date to get data from
	 * @param toDate   		The end date to get data up to
	 * @return ArrayList containing the list of objects as A3 Messages which comprise the
	 * 		query's return set
	 */
	public ArrayList<Message> retrieveFromPrimaryMRV(MostRecentValue mrv, long fromDate, long toDate) throws java.lang.ClassNotFoundException, java.sql.SQLException {
		PreparedStatement stmt = null;
		while (true) {
			try {
   				LOG.log(Level.FINER, "Using SQL statment: " + mrv.getSQLPrimarySelectStmt());
				stmt = PREP_STMT_POOL.prepareStatement(mrv.getSQLPrimarySelectStmt());			
				stmt.setLong(1, fromDate);
				stmt.setLong(2, toDate);
				stmt.execute();
				if(LOG.isLoggable(Level.FINER)) {
					System.out.println("Getting from db for: " + mrv.getName() + " [" + new java.util.Date(fromDate) + "]");
				}
			
				ArrayList<ICounter> ctrs = new ArrayList<ICounter>();
				// Each row message starts with mrv_key, read as a string so a null key becomes "",
				// and then idx. The primary select counters follow.
				ctrs.add(new Counter(MRV_KEY_COL, MRV_KEY_COL, MRV_KEY_COL, 4));
				ctrs.add(new Counter("idx", "idx", "idx", 0));
				ctrs.addAll(mrv.getPrimarySelectCounters());
				return X_getRows(stmt.getResultSet(), ctrs);
			} catch(SQLException ex) {
				// check to see if it was a divide by zero exception that killed our execution
				if(X_checkDivideByZeroException(ex)) {
					LOG.log(Level.WARNING, "Caught divide by zero exception - SQL query now protected and will be retried immediately");
					// re-generate our sql stmt now with zero divide protection
					String sql = createSQLPrimarySelectStmt(mrv, new ArrayList<ICounter>(), true);
					mrv.setSQLPrimarySelectStmt(sql);
					continue;
				}
				// otherwise we just rethrow
				throw ex;
			} finally {
				if(stmt != null) {
					PREP_STMT_POOL.releaseStatement(stmt);
				}		
			}
		}
	}
		
	/**
	 * Attempts to identify whether the SQLException was caused by a divide
	 * by zero expression.
	 * 
	 * @param ex		The exception to check
	 * @return			true if it's possible this is from a divide by zero error
	 */
	private boolean X_checkDivideByZeroException(SQLException ex) {
		// vendor error codes reported for a division by zero
		if((ex.getErrorCode() != 1365) && (ex.getErrorCode() != 1476)) {
			return false;
		}
		// Both the vendor code and the SQL state must match. A division error reported with any
		// other code is not recognised, and the caller rethrows it.
		if(!ex.getSQLState().equals("22012")) {
			return false;
		}
		// if we've reached this point then we found a divide by zero exception
		return true;
	}	
	
	/**
	 * The time series select of the subcore with the filter conditions added.
	 * @param filterContext	Groups of filter conditions, or null for none.
	 * @param scd			The subcore to select from.
	 * @return The select statement; parameter 1 is the start time and parameter 2 the end time.
	 */
	public String createSQLSelectStmt(List<List<GHRuleContext>> filterContext, SubCoreDetail scd) {
		return SQLFilterAugmenter.augmentSQLFilters(filterContext, scd);
	}

	/**
	 * Retrieves the filtered time series rows of a subsource between two times, both inclusive.
	 * Each row holds idx, id (the MRV row it belongs to) and the time series counters.
	 * @param filterContext	Groups of filter conditions, or null for none.
	 * @param p_ssId		The subsource to query.
	 * @param p_start		The start time.
	 * @param p_end			The end time.
	 * @return The rows as A3 Messages.
	 */
	public ArrayList<Message> retrieveFromDB(List<List<GHRuleContext>> filterContext, SubSourceId p_ssId, long p_start, long p_end) throws java.lang.ClassNotFoundException, java.sql.SQLException {
		SubCoreDetail scd = p_ssId.getSubCoreDetail();
		PreparedStatement stmt = null;
		try {
			stmt = PREP_STMT_POOL.prepareStatement(createSQLSelectStmt(filterContext, scd));
			stmt.setLong(1, p_start);
			stmt.setLong(2, p_end);
			stmt.execute();

			List<ICounter> ctrs = new ArrayList<ICounter>(scd.getTimeSeries());
			ctrs.add(0, new Counter("id", "id", "id", 0));
			ctrs.add(0, new Counter("idx", "idx", "idx", 0));
			return X_getRows(stmt.getResultSet(), ctrs);
		} finally {
			if(stmt != null) {
				PREP_STMT_POOL.releaseStatement(stmt);
			}
		}
	}

	/**
	 * Logs a datasource alert as a plug-in alert: a rulesalertstatus row without a trigger id,
	 * not yet acknowledged. A failure is logged, not thrown.
	 * @param p_alert The alert raised by the datasource.
	 */
	public void insertAlert(DatasourceAlertEvent p_alert) {
		Connection cn = null;
		try {
			cn = PREP_STMT_POOL.getDbConnectionPool().getConnection();
			PreparedStatement stmt = cn.prepareStatement("insert into rulesalertstatus (alerttime, message, alert_level, acknowledged) values (?, ?, ?, 'N')");
			try {
				stmt.setLong(1, System.currentTimeMillis());
				stmt.setString(2, p_alert.getAlertMessage());
				stmt.setString(3, p_alert.getAlertLevel().toString());
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			if (!cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException ex) {
			LOG.log(Level.SEVERE, "Failed to store the alert from datasource " + p_alert.getSource(), ex);
		} finally {
			if (cn != null) {
				PREP_STMT_POOL.getDbConnectionPool().releaseConnection(cn);
			}
		}
	}

	/**
	 * Extracts all of the rows from the A3 result set for the specified
	 * column data. The result set is returned as a list of Messages.
	 * @param rs A resultset from a query
	 * @param columns The structure of the data
	 * @return a list of messages representing the result set.
	 */
	private ArrayList<Message> X_getRows(ResultSet rs, List<ICounter> columns) throws java.sql.SQLException {	
		ArrayList<Message> rows = new ArrayList<Message>();
		Message msg;
		while (rs.next()) {
			
			msg = new DefaultMessage();
			Iterator<ICounter> it = columns.iterator(); 
			while (it.hasNext()) {	
				ICounter fld = it.next();
				int col = -1;
	            Object val = null;
	            try {
	                // findColumn throws for a column absent from the result set; that counter is
	                // then left out of the row message instead of failing the query.
	                col = rs.findColumn(fld.getId());		 
	                val = rs.getObject(col);	
	                if((val == null) || rs.wasNull()) {
	                	// check to see if the column type in the DB is null for string
	                	// because this needs to be retrieved as an empty string
                        if (fld.getType() == 4) {
                            msg.add(new MessageField(fld.getId(), ""));
                        }
                        else {
                            msg.add(new MessageField(fld.getId(), null));
                        }
                        continue;
	                }
	            }
	            catch(SQLException sqle) {
	                // might be the id column which won't be added for collection data
	                continue;
	            }
	                    
				switch(fld.getType()){
                case 1:
                    // TODO: handle getDouble returning null
                        msg.add(new MessageField(fld.getId(), new Double(rs.getDouble(col))));
					break;
                case 0:
                        msg.add(new MessageField(fld.getId(), new Long(rs.getLong(col))));
					break;
                case 2:                 
					// get the date from the database as a long so that there's no timezone translation from the DB which messes things up
					// as a getTime would return an adjusted date corresponding to the db time and then this is translated back
					Date dt = GHDate.createDateTime(rs.getLong(col));
                        msg.add(new MessageField(fld.getId(), dt));
					break;
                case 4:
                        msg.add(new MessageField(fld.getId(), rs.getString(col)));
                    break;
                case 8:
                        String bool = rs.getString(col);
                        // A SQL NULL boolean is read as false.
                        bool = bool == null ? "0" : bool;
                        msg.add(new MessageField(fld.getId(), bool.equals("1") ? true : false));
					break;
                default:
                    LOG.log(Level.SEVERE, "Unsupported data type: " + TypeManager.getTypeString(fld.getType()));
				}
			}
			rows.add(msg);
		}
		return rows;
	}
    
    public void updateSQLStmts(Datasource p_ds, boolean p_useInstanceId) {
        if (!p_ds.isSchemaManaged()) {
            return;
        }
        Iterator<SubCoreDetail> it = p_ds.getAllSubCoreDetails().iterator();
        while (it.hasNext()) {
            SubCoreDetail sc = it.next();
            sc.sqlSelectStmt = createSQLSelectStmt(sc, false);
            sc.sqlInsertStmt = createSQLInsertStmt(sc, p_useInstanceId);
    		sc.sqlTableStmt = createSQLCreateTableStmt(sc, p_useInstanceId);
    		
    		MostRecentValue mrv = sc.mrv;
    		List<ICounter> dsCtrs = new ArrayList<ICounter>();
    		// This call fills dsCtrs with the parent MRV counters first. Time series counters
    		// follow, then MRV counters not already present, which gives the counter order stored
    		// with the statement.
    		String sql = createSQLPrimarySelectStmt(mrv, dsCtrs, false);
    		dsCtrs.addAll(sc.getTimeSeries());
    		List<ICounter> mrvCtrs = new ArrayList<ICounter>();
    		mrvCtrs.addAll(mrv.getAllCounters());
    		// removeAll matches by equals, so a counter already collected from the parent or the
    		// time series appears only once.
    		mrvCtrs.removeAll(dsCtrs);
    		dsCtrs.addAll(mrvCtrs);
        	mrv.setSQLPrimarySelectStmt(sql, dsCtrs);  
            
            mrv.setSQLCreateStmt(createSQLCreateTableStmt(mrv));            
            mrv.setSQLUpdateStmt(createSQLUpdateStmt(mrv));      
            mrv.setSQLSelectStmt(createSQLSelectStmt(mrv));
            mrv.setSQLInsertStmt(createSQLInsertStmt(mrv));            
        }
    }
    
	/**
	 * Creates the SQL statements which create the time series table for the
	 * specified subcore.
	 *  SQL create table must conform to SQL92 minimum for portability across db's
	 * @param scd		The SubcoreDetail to create the SQL stmts for.
	 * @param p_useInstanceId True if the table needs the instance ID column.
	 * @return The create table statement followed by the post-create statements.
	 */
	private String[] createSQLCreateTableStmt(SubCoreDetail scd, boolean p_useInstanceId) {
        MostRecentValue mrv = scd.mrv;
		ArrayList<String> stmts = new ArrayList<String>();
		
		StringBuffer qry = new StringBuffer();
		qry.append("create table "+scd.tableName+"\n(");
		// The column order idx, MRV id, optional execution_id, then counters, is what
		// X_checkDBDataTableColumns skips over and what the time series insert binds.
		qry.append("\n\t"+"idx"+" "+m_typeMappings.getDBTypeString(0)+"(10) not null,");
		qry.append("\n\t"+mrv.getTableName() + "_id"+" "+m_typeMappings.getDBTypeString(0)+"(10) not null,");
		
		if(p_useInstanceId) {
			qry.append("\n\t"+"execution_id"+" "+m_typeMappings.getDBTypeString(0)+"(10) null,");
		}
        for (Iterator<ICounter> it = scd.getTimeSeries().iterator(); it.hasNext();) {
            ICounter fld = it.next();

	        // skip computed columns as they do not get persisted
	        if(fld.testAttribute(16)) {
	        	continue;
	        }
	        
			qry.append("\n\t"+fld.getId());
			String type = m_typeMappings.getDBTypeString(fld.getType());
			if(fld.getSize() > 0) {
				type += "("+fld.getSize()+")";
			}
			qry.append(" " + type);
			if(fld.testAttribute(8)) {
				qry.append(" null,");
			} else {
				qry.append(" not null,");
			}
		}
			
		// The comma after the last column is completed by this foreign key clause. The referenced
		// MRV table must exist before this statement runs.
		qry.append("\n\tforeign key ("+mrv.getTableName() + "_id)" + " references "+mrv.getTableName()+"(id)\n)");
		LOG.log(Level.FINE, "Create table TS: " + qry.toString());
		stmts.add(qry.toString());
		
		createPostTblCreate(scd, stmts);
		
		return stmts.toArray(new String[0]);
	}
	
	private void createPostTblCreate(SubCoreDetail scd, ArrayList<String>stmts) {
		String databaseType = m_typeMappings.getDatabaseProductName();
		if (databaseType.equals(DB_MYSQL)) {
			// MySQL tables are switched to InnoDB, the engine that enforces the foreign keys
			// declared above.
			String innoDB = "alter table %1 engine=InnoDB row_format=dynamic";
			innoDB = innoDB.replaceFirst("%1", scd.tableName);
			stmts.add(innoDB);
			LOG.log(Level.FINE, innoDB);
		}
		String sql = "create index "+scd.tableName+"_index1" + " on " + scd.tableName + " (time)";
		LOG.log(Level.FINE, sql);
		stmts.add(sql);
	}
	
	private String[] createSQLCreateTableStmt(MostRecentValue mrv) {
		ArrayList<String> stmts = new ArrayList<String>();
		
		//SQL create table must conform to SQL92 minimum for portability across db's
		String qry = new String("create table %1\n(\n\t%2,%3\n\t%4%5\n)");
		qry = qry.replaceFirst("%1", mrv.getTableName());
		qry = qry.replaceFirst("%2", createAutoIdColDef());
		// The column definitions end with a comma, which the PRIMARY KEY clause completes.
		qry = qry.replaceFirst("%3", createColumnDefs(mrv));
		qry = qry.replaceFirst("%4", "PRIMARY KEY (id)");
		if (mrv.getParentMRV() == null) {
			qry = qry.replaceFirst("%5", ""); 			
		} else {
			String fk = new String(",\n\tforeign key (%2) references %1(id)");
			fk = fk.replaceFirst("%1", mrv.getParentMRV().getTableName());
			fk = fk.replaceFirst("%2", mrv.getParentMRV().getTableName() + "_id");
			qry = qry.replaceFirst("%5", fk);
		}
		LOG.log(Level.FINE, "Create table MRV: " + qry.toString());
		stmts.add(qry);
		
		createPostTblCreate(mrv, stmts);
		return stmts.toArray(new String[0]);
	}
	
	private String[] X_getOracleSequenceSql(String seqName, long start) {
		String[] st = new String[1];
		// the sequence is cyclic so it restarts once the max value is reached
		st[0] = "create sequence %1 increment by 1 start with " + start + " maxvalue 1.0E28 minvalue 1 cycle cache 20 order";
		st[0] = st[0].replaceAll("%1", seqName);
		return st;
	}
	
	private void createPostTblCreate(MostRecentValue mrv, ArrayList<String>stmts) {
		// Set-up sequence for auto id key generation on MRV's
		String databaseType = m_typeMappings.getDatabaseProductName();
		if (databaseType.equals(DB_ORACLE)) {
			// The sequence <table>_seq is the one the Oracle MRV insert draws ids from with
			// nextval.
			String[] seqSql = X_getOracleSequenceSql(mrv.getTableName() + "_seq", 1);
			LOG.log(Level.FINE, seqSql[0]);
			stmts.addAll(Arrays.<String>asList(seqSql));
		} else if(databaseType.equals(DB_MYSQL)) {
			String innoDB = "alter table %1 engine=InnoDB row_format=dynamic";
			innoDB = innoDB.replaceFirst("%1", mrv.getTableName());
			stmts.add(innoDB);
			LOG.log(Level.FINE, innoDB);
		}		
		String unique = "alter table %1 add constraint %2 unique(%3)";
		// The unique constraint covers the parent id column and the index columns, the same fields
		// that form the in-memory MRV key in persistMRV.
		String t = mrv.getParentMRV() == null ? "" : mrv.getParentMRV().getTableName() + "_id, ";
		t += SQLUtils.createColumnList(mrv.getIndexCounters(), "");
		unique = unique.replaceFirst("%1", mrv.getTableName());
		unique = unique.replaceFirst("%2", mrv.getTableName() + "_uni");
		unique = unique.replaceFirst("%3", t.substring(0, t.length()-2));
		LOG.log(Level.FINE, unique);
		stmts.add(unique);
		
		String index = "create index " + mrv.getTableName() + "_" + "index1" + " on " + mrv.getTableName() + " (time)";
		LOG.log(Level.FINE, index);
		stmts.add(index);
	}
	
	/**
	 * Retrieves the syntax for creating an id column in the current database.
	 * On MySQL the column is auto incremented.
	 * @return The syntax for creating the id column.
	 */
	private String createAutoIdColDef() {
		String id = "";
		String databaseType = m_typeMappings.getDatabaseProductName();
		if(databaseType.equals(DB_ORACLE)) {
			id = "id "+m_typeMappings.getDBTypeString(0)+"(10) not null";
		} else if(databaseType.equals(DB_MYSQL)) {
			// Only on MySQL does the column generate its own id. Oracle ids come from the sequence
			// in the insert, and other products get a plain column.
			id = "id "+m_typeMappings.getDBTypeString(0)+"(10) not null auto_increment";
		}else {
			// it's some other db (we hope we don't get here when it's a db we don't support!)
			id = "id "+m_typeMappings.getDBTypeString(0)+"(10) not null";
		}
		return id;
	}
	
	/**
	 * Creates the column definitions for the supplied MRV: the parent MRV id
	 * column (if any), the index columns and the value columns.
	 * @param mrv			The MRV to create column definitions for.
	 * @return The column definitions part of a create table statement.
	 */
	private String createColumnDefs(MostRecentValue mrv) {
		StringBuffer cols =  new StringBuffer("");
		
		if(mrv.getParentMRV() != null) {
			// The parent id column comes right after id, matching the two leading columns skipped
			// for a child MRV in X_checkDBDataTableColumns.
			cols.append("\n\t" + mrv.getParentMRV().getTableName() + "_id"+" "+m_typeMappings.getDBTypeString(0)+"(10) not null,");
		}
		
		Iterator<ICounter> it = mrv.getIndexCounters().iterator();
		while (it.hasNext()) {
			ICounter fld = it.next();
			cols.append("\n\t"+fld.getId());
			String type = m_typeMappings.getDBTypeString(fld.getType());
			if(fld.getSize() > 0) {
				type += "("+fld.getSize()+")";
			}
			// Index columns are always not null; only value counters can be nullable.
			cols.append(" " + type + " not null,");
		}
		it = mrv.getValueCounters().iterator();
		while (it.hasNext()) {
			ICounter fld = it.next();
			cols.append("\n\t"+fld.getId());
			String type = m_typeMappings.getDBTypeString(fld.getType());
			if(fld.getSize() > 0) {
				type += "("+fld.getSize()+")";
			}
			cols.append(" " + type);
			
			if(fld.testAttribute(8)) {
				cols.append(" null,");
			} else {
				cols.append(" not null,");
			}
		}
		return cols.toString();
	}		
	
	/**
	 * Creates an SQL select query from for the specified subcore. The query 
	 * string is used to create a prepared statement which is the re-used 
	 * for all queries.
	 * @param scd		The SubcoreDetail to create the SQL stmt for.
	 * @param zeroDivFix True if the query needs to protect against divide by zero.
	 */
	private String createSQLSelectStmt(SubCoreDetail scd, boolean zeroDivFix) {
		StringBuffer qry = new StringBuffer();
		
		qry.append("select A.idx, A." + scd.mrv.getTableName() + "_id as id, ");
        for (Iterator<ICounter> it = scd.getTimeSeries().iterator(); it.hasNext();) {
            ICounter fld = it.next();
            if(fld.testAttribute(16)) {
            	// Computed counters have no stored column, so they are selected as SQL expressions
            	// over A's columns and aliased to their id.
            	qry.append(fld.getVirtualSQLExpr("A.", zeroDivFix) + " as " + fld.getId() + ", ");
            } else {
            	qry.append("A." + fld.getId() + ", ");
            }
		}
		qry.delete(qry.length() - 2, qry.length());
		qry.append(" from " + scd.tableName +" A");			
		// Both time bounds are inclusive: parameter 1 is the start time and parameter 2 the end
		// time.
		qry.append(" where A.time >= ? and A.time <= ?");
		qry.append(" order by A.time");
		
		LOG.log(Level.FINE, "SQL select TS: " + qry.toString());
		return qry.toString();
	}
	
	/**
	 * Creates the select statement for a MRV. This captures all requested
	 * fields for an MRV including those from all related MRVs.
	 * @param mrv		The MRV to create the query for.
	 * @return The sql select statement for this MRV.
	 */
	private String createSQLSelectStmt(MostRecentValue mrv) {
		// The statement takes one parameter, the lower time bound set by retrieveFromDB.
		String cols = "select ";
		String tables = " from ";
		String where = " where ";
		
		cols += "B.time, B.id, ";
		
		if(mrv.getParentMRV() != null) {
			MostRecentValue parentMRV = mrv.getParentMRV();
			cols += SQLUtils.createColumnList(parentMRV.getIndexCounters(), "A.");
			tables += parentMRV.getTableName() + " A, ";
			where += "A.id = B." + parentMRV.getTableName() + "_id and ";
		}
		
		List<ICounter> valCtrs = mrv.getValueCounters(); 
		// The first value counter is left out of this column list.
		valCtrs = (valCtrs).subList(1, valCtrs.size());
		cols += SQLUtils.createColumnList(mrv.getIndexCounters(), "B.");
		cols += SQLUtils.createColumnList(valCtrs, "B.");
		tables += mrv.getTableName() + " B ";
		where += " B.time >= ? order by B.time";
				
		String qry = cols.substring(0, cols.length()-2) + tables + where;
		LOG.log(Level.FINE, "SQL select MRV: " + qry);		
		return qry;
	}
	
	/**
	 * Creates the select statement for an MRV. In this case we query the MRV
	 * and the associated DS table as well as any related MRV's which are 
	 * required for this MRV. The index fields are concatenated and unique 
	 * key for updates is returned to allow caller to identify which results
	 * relate to the same MRV key. All counters (contained in the data source 
	 * or the MRV) required to store data are extracted into the globalCtrs 
	 * list.
	 * @param mrv		The MRV to create the query for.
	 * @param globalCtrs	A list to populate with counters used by the query.
	 * @param zeroDivFix True if the query needs to protect against divide by zero.
	 * @return The sql select statement for this MRV.
	 */
	private String createSQLPrimarySelectStmt(MostRecentValue mrv, List<ICounter> globalCtrs, boolean zeroDivFix) {
		SubCoreDetail scd = mrv.getSubCoreDetail();
		String cols = "select ";
		String tables = " from ";
		String where = " where ";
		
		String mrvIndexConcat = "";
		
		// get the mrv id and all values from the parent mrv (if used)
		if(mrv.getParentMRV() != null) {
			MostRecentValue parentMRV = mrv.getParentMRV();
			// globalCtrs receives the parent MRV counters selected here, and callers use it to
			// collect the query's counters.
			List<ICounter> ctrs = Counter.getMatchingCounters(128, parentMRV.getAllCounters());
			cols += SQLUtils.createColumnList(ctrs, "A.");
			globalCtrs.addAll(ctrs);
			tables += parentMRV.getTableName() + " A, ";
			where += "A.id = C." + parentMRV.getTableName() + "_id and ";
			mrvIndexConcat = concatIndexes(mrvIndexConcat, ctrs, "A.");
		}
		
		// now the parent mrv index columns have been included we use all of this mrv's index columns
		mrvIndexConcat = concatIndexes(mrvIndexConcat, mrv.getIndexCounters(), "C.");
		// The index columns of the parent (from A) and of this MRV (from C) are joined into one
		// mrv_key value per row.
		cols += concatColumns(mrvIndexConcat) + " , B.*, C.* ";
		tables += scd.tableName + " B, " + mrv.getTableName() + " C ";
		where += " C.id = B."+mrv.getTableName()+"_id and B.time >= ? and B.time <= ? order by B.idx";

        // Computed time series counters are appended as expressions over B, after B.* and C.*.
        List<ICounter> ctrs = Counter.getMatchingCounters(16, scd.getTimeSeries());
		if(!ctrs.isEmpty()) {
			for(Iterator<ICounter> c = ctrs.iterator(); c.hasNext();) {
				ICounter ctr = c.next();
                cols += ", " + ctr.getVirtualSQLExpr("B.", zeroDivFix) + " as " + ctr.getId();
			}
		}
		
		String qry = cols + tables + where;
		LOG.log(Level.FINE, "SQL select MRV primary: " + qry);
		return qry;
	}
	
	/**
	 * Creates an SQL insert statment for the specified subcore.
	 * @param scd		The subcore to create the insert statement for.
	 */
	private String createSQLInsertStmt(SubCoreDetail scd, boolean p_useInstanceId) {
		String qry = new String();
		qry += "insert into "+scd.tableName+" (%1)";
        // The first placeholders are idx and the MRV id, plus execution_id when used, then one per
        // stored counter. Table T, MRV M, one counter c and no instance id give "insert into T
        // (idx, M_id, c) values (?, ?, ?)".
        qry += " values (?, ?";
        String cols = "idx, " + scd.mrv.getTableName() + "_id";
        if(p_useInstanceId) {
        	qry += ", ?";
        	cols += ", " + "execution_id";
        }
        for (Iterator<ICounter> it = scd.getTimeSeries().iterator(); it.hasNext();) {
            ICounter fld = it.next();
			if(!fld.testAttribute(16)) {
                cols += ", " + fld.getId();
            	qry += ", ?";
			}
		}
		qry += ")";	
		qry = qry.replaceFirst("%1", cols);	
		LOG.log(Level.FINE, "SQL insert TS: " + qry);	
		return qry;
	}
	
	
	/**
	 * Creates an SQL insert statement for a mrv for the specified subcore. 
	 * @param mrv	The mrv to create the statement for.
	 */
	private String createSQLInsertStmt(MostRecentValue mrv) {
		final StringBuilder colKeys = new StringBuilder();
		final StringBuilder colVals = new StringBuilder();
        Visitor<String> visit = new Visitor<String>() {
            public void visit(String visited) {
				// The separator is added before every item but the first, so nothing needs
				// trimming afterwards.
				if(colVals.length() > 0) {
					colKeys.append(", ");
					colVals.append(", ");
				}
				colKeys.append(visited);
				colVals.append('?');
			}
		};
		if (mrv.getParentMRV()  != null) {
			visit.visit(mrv.getParentMRV().getTableName() + "_id"); 
		}					
		for(ICounter ctr : mrv.getAllCounters()) {
			if (!ctr.testAttribute(16)) {
				visit.visit(ctr.getId());
			}
		}
			    
		String qry;
	    if (m_typeMappings.getDatabaseProductName().equals(DB_ORACLE)) {
	    	// On Oracle the id comes from <table>_seq.nextval and is returned through the final ?
	    	// as an out parameter, which insertMRVItem registers after the inputs.
	    	qry = String.format("begin insert into %1$s (id, %2$s) values (%1$s_seq.nextval, %3$s) returning id into ?; end;", mrv.getTableName(), colKeys.toString(), colVals.toString());
	    } else {
	    	// Elsewhere id is left out of the column list and read back as a generated key.
	    	qry = String.format("insert into %1$s (%2$s) values (%3$s)", mrv.getTableName(), colKeys.toString(), colVals.toString());
	    }
		LOG.log(Level.FINE, "SQL insert MRV: " + qry);	
		return qry;
	}
	
	/**
	 * Creates an SQL update statment for the specified mrv.
	 * @param mrv	The mrv to create the update statement for.
	 */
	private String createSQLUpdateStmt(MostRecentValue mrv) {
		String qry = new String("update %1\nset%2");
		qry = qry.replaceFirst("%1", mrv.getTableName());
		StringBuffer cols =  new StringBuffer("");
		Iterator<ICounter> it = mrv.getValueCounters().iterator();
		while (it.hasNext()) {
			ICounter fld = it.next();
			cols.append("\n\t"+fld.getId());
			cols.append(" = ?,");
		}
		// Removes the comma after the last assignment. Value counters v1 and v2 give "update T set
		// v1 = ?, v2 = ? where id = ?", line breaks aside.
		cols.deleteCharAt(cols.length()-1);
		cols.append("\nwhere id = ?");
		qry = qry.replaceFirst("%2", cols.toString());
		LOG.log(Level.FINE, "SQL update MRV: " + qry.toString());	
		return qry.toString();
	}
}
