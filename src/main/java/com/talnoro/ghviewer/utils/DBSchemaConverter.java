package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.exception.InvalidCommandLineValue;
import com.talnoro.ghviewer.exception.InvalidConfigProperty;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionParameters;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DbUtilFactory;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This little utility checks the database specified and converts the date
 * columns of its tables to epoch millisecond timestamps.
 */
public class DBSchemaConverter {

	// Private data
	public static final long TZ_OFFSET = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
	private static Properties m_config;
	private String m_dbDriverType = null;
	private String m_dbConnString = null;
	private String m_username = null;
	private Password m_password = null;
	private DbConnectionPool m_dbConnPool;
	private int m_dbConnPoolSize = 1;
	private final HashMap<String, DriverTemplate> m_driverList = new HashMap<String, DriverTemplate>();
	private String m_configFile;
	private boolean m_isOracle = true;
	private DatabaseMetaData m_dbMetaData;

	/**
	 * The order matters. Drivers must be registered before checkConfigParams looks up the type,
	 * and the command line picks the config file before it is loaded. The check step opens the
	 * pool, so a bad connection fails construction.
	 */
	public DBSchemaConverter(String[] a_cmdLine) throws Exception {
		// Output the startup banner (including version information)
		outputStartupBanner();

		// Report when the process shuts down
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.err.println("Shutting down process");
			}
		});

		// Register the DB drivers we support
		setUpDBDrivers();

		// Process the cmd line
		processCmdLine(a_cmdLine);

		// Load the config properties (from the config file)
		loadConfigFile(m_configFile);

		// Check the properties are valid
		checkConfigParams();
	}

	/**
	 * Print out the name and version of this program.
	 */
	protected void outputStartupBanner() {
		String msg = "\n==============================================================\n" + "GHViewer - TZFix\n" + "(c) Copyright Acme Widgets Ltd 2001, 2013.\n"
				+ " All Rights Reserved.\n" + "Version 1.0.0\n"
				+ "==============================================================";
		System.out.println(msg);
	}

	/**
	 * Load the contents of the config file into the config object.
	 * 
	 * @param a_configFile
	 *            the configuration file to load
	 * @exception InvalidConfigProperty
	 *                if the specified configuration file could not be loaded.
	 */
	protected void loadConfigFile(String a_configFile) throws InvalidConfigProperty {
		InputStream is = null;

		try {
			is = new FileInputStream(a_configFile);
			// m_config is static and replaced on each load.
			m_config = new Properties();
			m_config.load(is);
		} catch (Exception e) {
			throw new InvalidConfigProperty("Failed to read config file " + a_configFile + " - " + e.getMessage());
		}
	}

	/**
	 * Process the supplied command line parameters. If none are supplied then
	 * the defaults specified will be used.
	 * 
	 * @param a_cmdLine
	 *            the command line parameters to process
	 * @exception InvalidConfigProperty
	 *                if an invalid config file is specified
	 * @exception InvalidCommandLineValue
	 *                if an invalid parameter is specified
	 */
	protected void processCmdLine(String[] a_cmdLine) throws InvalidConfigProperty, InvalidCommandLineValue {
		/*
		 * Command Line Syntax: <program> <parameters> <parameters> ::= [
		 * <parameter> ] <parameters>
		 * 
		 * <parameter> ::= <config> | help
		 * 
		 * <config> ::= "-c" <filename>
		 * 
		 * Note: Defaults are provided for each parameter.
		 */
		m_configFile = "GHViewerServer.cfg";

		for (int i = 0; i < a_cmdLine.length; i++) {
			if (a_cmdLine[i].equalsIgnoreCase("-help")) {
				System.out.println("\n---------------------------------------------------------------");
				System.out.println("Usage: TZFix [-help] [-c < file>]\n");
				System.out.println(" -help  - the usage information");
				System.out.println(" -c     - the config file to use (default 'GHViewerServer.cfg').");
				System.out.println("          Just the JDBC connection settings are used.");
				System.out.println("---------------------------------------------------------------\n");
				// Exits before any config is read. The shutdown hook still prints its message.
				System.exit(1);
			} else if (a_cmdLine[i].equalsIgnoreCase("-c")) {
				// "-c" given as the last argument throws ArrayIndexOutOfBoundsException.
				// Unrecognised arguments are ignored.
				i++;
				m_configFile = a_cmdLine[i];
			}
		}
	}

	/**
	 * Register the database drivers supported by this installation.
	 */
	protected void setUpDBDrivers() {
		// Keys are stored in lower case so the configured type matches regardless of case.
		m_driverList.put(DriverTemplate.ORACLE.getDBType().toLowerCase(), DriverTemplate.ORACLE);
		m_driverList.put(DriverTemplate.MY_SQL.getDBType().toLowerCase(), DriverTemplate.MY_SQL);
	}

	/**
	 * Check the config properties to see that they're valid.
	 * 
	 * @exception InvalidConfigProperty
	 *                if any of the properties have invalid values
	 */
	protected void checkConfigParams() throws InvalidConfigProperty {
		m_dbConnPoolSize = getIntegerProperty("db.pool.connections", m_dbConnPoolSize);
		m_dbDriverType = m_config.getProperty("db.driver.type");
		m_dbConnString = m_config.getProperty("db.connection.string");
		m_username = m_config.getProperty("db.username");
		String password = m_config
				.getProperty("db.password");
		// A missing password is treated as empty rather than rejected.
		password = password == null ? "" : password;

		try {
			// Encrypted values go to the constructor and plain ones to setPassword. Any failure
			// becomes InvalidConfigProperty without the cause.
			if (Password.isEncrypted(password)) {
				m_password = new Password(password);
			}
			else {
				m_password = new Password();
				m_password.setPassword(password);
			}
		}catch (Throwable e){
			throw new InvalidConfigProperty("Failed to decrypt password");
		}

		if ((m_dbDriverType == null) || (m_dbConnString == null) || (m_username == null)
				|| (m_password == null) || (m_dbDriverType.length() == 0)
				|| (m_dbConnString.length() == 0) || (m_username.length() == 0)) {
			throw new InvalidConfigProperty("All database connection parameters must have valid values");
		}

		// An unknown type is used as the driver class name and registered under its lower-case
		// form. Both branches then open the pool.
		if (!m_driverList.containsKey(m_dbDriverType.toLowerCase())) {
			// This is a user supplied driver - so create a driver template for
			// it
			DriverTemplate drv = DriverTemplate.newInstance("UserDefined", m_dbDriverType, m_dbConnString);
			m_driverList.put(m_dbDriverType.toLowerCase(), drv);

			// Create the database connections
			createDBConnections();
		} else {
			// Create the database connections
			createDBConnections();
		}
	}

	// Helper method to get an integer property and convert it for us
	protected int getIntegerProperty(String a_property, int a_defaultValue) throws InvalidConfigProperty {
		int tmp = 0;

		try {
			String str = m_config.getProperty(a_property);

			// Missing gives the default. Non-numeric or non-positive values are rejected, so "0"
			// fails and "4" returns 4.
			if (str == null) {
				return a_defaultValue;
			}

			tmp = Integer.parseInt(str);

			if (tmp <= 0) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new InvalidConfigProperty("A positve integer value must be specified for '" + a_property
					+ "'!");
		}

		return (tmp);
	}

	/**
	 * Create the database connection(s) to be used by this application.
	 * 
	 * @exception InvalidConfigProperty
	 *                if the connections cannot be created for some reason.
	 */
	protected void createDBConnections() throws InvalidConfigProperty {
		// Create a default connection factory
		DriverTemplate drv = m_driverList.get(m_dbDriverType.toLowerCase());
		DbConnectionFactory dbFactory = new DbConnectionFactory();

		// Now create a local connection for testing
		DbConnectionParameters dbConn = new DbConnectionParameters(drv.getDriverClass(), m_dbConnString,
				m_username, m_password, null);

		try {
			// Try opening this connection and then closing it again
			DbConnectionPoolParameters dbPoolParams = new DbConnectionPoolParameters(
					dbConn.getDriverClass(), m_dbConnString, m_username, m_password, null, String
							.valueOf(m_dbConnPoolSize));
			m_dbConnPool = new DbConnectionPool(dbPoolParams, dbFactory, "default");

			// One connection is borrowed only to read metadata. It is released in finally even if
			// the metadata call throws.
			Connection conn = m_dbConnPool.getConnection();

			if (conn != null) {
				try {
					m_dbMetaData = conn.getMetaData();
					m_dbConnPool.setDatabaseProductName(m_dbMetaData.getDatabaseProductName());
				} finally {
					m_dbConnPool.releaseConnection(conn);
				}
			} else {
				// A null connection means the pool timed out and is reported like a connection
				// failure.
				throw new SQLException(
						"Time-out occurred when obtaining connection - all connections are busy");
			}

			// Any product other than Oracle gets the MySQL-style SQL throughout.
			m_isOracle = m_dbConnPool.getDatabaseProductName().equalsIgnoreCase("Oracle");
		} catch (SQLException e) {
			throw new InvalidConfigProperty(
					"Failed to open the database connection using specified connection string - "
							+ e.getMessage());
		}
	}

	/**
	 * Entry point for the conversion utility.
	 * 
	 * @param a_cmdLine
	 *            the command line parameters - see the usage information for
	 *            each parameter
	 */
	public static void main(String[] a_cmdLine) throws Exception {
		// Failures are printed and not rethrown.
		try {
			DBSchemaConverter cnv = new DBSchemaConverter(a_cmdLine);
			cnv.startConversion();
		} catch (Exception e) {
			System.err.println("Failed to complete conversion");
			e.printStackTrace();
		}
	}

	/**
	 * Start the conversion process.
	 */
	public void startConversion() throws ClassNotFoundException, SQLException {
		// Get a connection for this process
		Connection cn = m_dbConnPool.getConnection();
		
		// The Oracle helper function must exist before any conversion selects through it. It is
		// dropped only at the end, so an exception part way through leaves it in place.
		if (m_isOracle){
			createOracleFunction(cn, true);
		}

		String[] cols = { "update_date" };
		List<String> post = new ArrayList<String>();
		convertOtherTable(cn, "datasource_configs", Arrays.asList(cols), "update_date", null);

		cols = new String[] { "alerttime", "alertclearedtime" };
		String trigger = "CREATE OR REPLACE TRIGGER RULESALERTSTATUS_BEF_INS_TRG "
				+ "BEFORE INSERT ON RULESALERTSTATUS "
				+ "FOR EACH ROW "
				+ "begin "
				+ "   if :new.alertid is null then "
				+ "      select rulesalertstatus_seq.nextval into :new.alertid from dual; "
				+ "   end if; " + "end;";
		// The same list object is reused, so it must be cleared before each table.
		post.clear();
		post.add(createDefaultSQL("rulesalertstatus", "alert_level", "high"));
		post.add(createDefaultSQL("rulesalertstatus", "acknowledged", "N"));
		post.add(createDefaultSQL("rulesalertstatus", "alertclearedtime", null));
		post.add("alter table rulesalertstatus add constraint rulesalertstatus_pk primary key (alertid)");
		// Oracle has no auto_increment. The trigger fills alertid from rulesalertstatus_seq when
		// the insert leaves it null.
		if (m_isOracle) {
			post.add(trigger);
		} else {
			post.add("alter table rulesalertstatus modify alertid int(10) auto_increment");
		}
		convertOtherTable(cn, "rulesalertstatus", Arrays.asList(cols), "alertid", post);

		cols = new String[] { "updatetime" };
		post.clear();
		post.add("alter table rulesconfig add constraint rulesconfig_pk primary key (updatetime)");
		convertOtherTable(cn, "rulesconfig", Arrays.asList(cols), "updatetime", post);

		cols = new String[] { "initialtrigger", "lasttrigger", "clearedtime" };
		post.clear();
		post.add(createDefaultSQL("rulestriggerstatus", "status", "active"));
		post.add(createDefaultSQL("rulestriggerstatus", "triggertrips", "1"));
		post.add(createDefaultSQL("rulestriggerstatus", "clearedtime", null));
		post.add("alter table rulestriggerstatus add constraint rulestriggerstatus_pk primary key (triggerid)");
		// On Oracle, triggerid gets only the primary key and no generator.
		if (!m_isOracle) {
			post.add("alter table rulestriggerstatus modify triggerid int(10) auto_increment");
		}
		convertOtherTable(cn, "rulestriggerstatus", Arrays.asList(cols), "triggerid", post);

		cols = new String[] { "starttime" };
		convertOtherTable(cn, "running_instance", Arrays.asList(cols), "starttime", null);

		convertPluginTable(cn, "rvhi_ts", "time", false, null);
		post.clear();
		post.add("alter table rvhi_mrv add (username varchar(30) default '<unknown>' not null)");
		post.add("alter table rvhi_mrv add (processid int default '-1' not null)");
		convertPluginTable(cn, "rvhi_mrv", "time", true, post);
		
		convertPluginTable(cn, "rvtrace_retrans_ts", "TIME", false, null);
		convertPluginTable(cn, "rvtrace_retrans_mrv", "TIME", true, null);
		convertPluginTable(cn, "rvtrace_ptp_ts", "TIME", false, null);
		convertPluginTable(cn, "rvtrace_ptp_mrv", "TIME", true, null);
		convertPluginTable(cn, "rvtrace_subject_ts", "TIME", false, null);
		convertPluginTable(cn, "rvtrace_subject_mrv", "TIME", true, null);
		convertPluginTable(cn, "rvtrace_multicast_ts", "TIME", false, null);
		convertPluginTable(cn, "rvtrace_multicast_mrv", "TIME", true, null);
		convertPluginTable(cn, "rvtrace_network_ts", "TIME", false, null);
		convertPluginTable(cn, "rvtrace_network_mrv", "TIME", true, null);

		convertPluginTable(cn, "ems_route_ts", "TIME", false, null);
		convertPluginTable(cn, "ems_route_mrv", "TIME", true, null);
		convertPluginTable(cn, "ems_queue_ts", "TIME", false, null);
		convertPluginTable(cn, "ems_queue_mrv", "TIME", true, null);
		convertPluginTable(cn, "ems_topic_ts", "TIME", false, null);
		convertPluginTable(cn, "ems_topic_mrv", "TIME", true, null);
		convertPluginTable(cn, "ems_server_ts", "TIME", false, null);
		convertPluginTable(cn, "ems_server_mrv", "TIME", true, null);

		convertPluginTable(cn, "dqmember_ts", "TIME", false, null);
		convertPluginTable(cn, "dqmember_mrv", "TIME", true, null);
		convertPluginTable(cn, "dqgroup_ts", "TIME", false, null);
		convertPluginTable(cn, "dqgroup_mrv", "TIME", true, null);

		if (m_isOracle){
			createOracleFunction(cn, false);
		}
	}

	/**
	 * Create an alter table command with the default used
	 * 
	 * @param tableName
	 *            the table the command is to be executed on
	 * @param colName
	 *            the column to alter
	 * @param defaultValue
	 *            the default value to be used
	 * @return an alter table sql statement
	 */
	protected String createDefaultSQL(String tableName, String colName, String defaultValue) {
		// Null becomes the SQL NULL keyword and other values are single-quoted. For example, on
		// Oracle: "alter table rulesalertstatus modify alert_level default 'high'".
		if (defaultValue == null) {
			defaultValue = "NULL";
		} else {
			defaultValue = "'" + defaultValue + "'";
		}
		if (m_isOracle) {
			return "alter table " + tableName + " modify " + colName + " default " + defaultValue;
		}
		return "alter table " + tableName + " alter " + colName + " set default " + defaultValue;
	}

	/**
	 * Create or destroy an oracle function to convert Oracle dates into their
	 * numerical equivalent taking TZ into account. The function returns number
	 * of ms since 1st Jan 1970 UTC.
	 * 
	 * @throws SQLException
	 */
	protected void createOracleFunction(Connection cn, boolean create) throws SQLException {
		// The generated function returns (oracle_date - unix_epoch) days * 86400000 minus
		// TZ_OFFSET, so a local DATE becomes UTC epoch ms. For example, with an offset of 3600000,
		// 1970-01-02 00:00 gives 86400000 - 3600000 = 82800000. TZ_OFFSET is fixed once at class
		// load from the default zone at that instant, so every row gets the same offset. Dates
		// after 2038-01-01 or before 1903-01-01 raise error -20902 and fail the whole select.
		String func = "create or replace function date_to_unixts(oracle_date IN date) " +
				  "RETURN number IS " +
				  "unix_epoch DATE := TO_DATE('19700101000000','YYYYMMDDHH24MISS'); " +
				  "max_date DATE := TO_DATE('20380101000000','YYYYMMDDHH24MISS'); " +
				  "min_date DATE := TO_DATE('19030101000000','YYYYMMDDHH24MISS'); " +
				  "unix_ts number; " +
				  "BEGIN " +
				  "IF oracle_date > max_date THEN " +
				  "  RAISE_APPLICATION_ERROR( -20902,'Date too large for 32bit UNIX timestamp' ); " +
				  "ELSIF oracle_date < min_date THEN " +
				  "  RAISE_APPLICATION_ERROR( -20902,'Date too small for 32bit UNIX timestamp' ); " +
				  "ELSE " +
				  "  unix_ts := (oracle_date - unix_epoch) * 86400000 - " + TZ_OFFSET + ";" +
				  " END IF;" +
				  " RETURN (unix_ts); " +
				  "END date_to_unixts;";
		// With create false, the same call removes the function instead.
		if (!create){
			func = "drop function date_to_unixts";
		}

		Statement stmt = cn.createStatement();
		stmt.execute(func);
		stmt.close();
	}

	/**
	 * Convert the specified table to EPOCH timestamps.
	 * 
	 * @param cn
	 *            the connection to the database to convert
	 * @param tableName
	 *            the table name to convert
	 * @param colName
	 *            the column to convert to EPOCH timestamp.
	 * @param isMRV
	 *            true if this is a MRV table, otherwise false for a Single
	 *            value table
	 * @throws SQLException
	 */
	protected void convertPluginTable(Connection cn, String tableName, String colName, boolean isMRV,
			List<String> postCreateSQL) throws SQLException {

		// Null means the time column is already numeric. Empty means the table does not exist.
		// Both skip the table, so a rerun leaves converted tables alone.
		List<String> cols = getTableColumns(cn, tableName, colName);
		if (cols == null){
			// Table has already been converted
			return;
		}else if (cols.isEmpty()){
			// Table doesn't exist it has been dropped
			return;
		}

		System.out.println("\n**** Converting table: " + tableName + " Column: " + colName + " ****");

		String idCol = "idx";
		if (isMRV) {
			idCol = "id";
		}

		Statement stmt = cn.createStatement();

		// Create the statement needed for this table
		String convCol = "(unix_timestamp(%1) * 1000) + " + TZ_OFFSET;
		
		// Depending on the database driver the column name might
		// be case sensitive - if its not then it gets converted
		// to upper case always.
		colName = colName.toLowerCase();
		
		// Oracle column names are matched in upper case. The comparison at the next loop ignores
		// case anyway.
		if (m_isOracle){
			colName = colName.toUpperCase();
			convCol = "date_to_unixts(%1)";
		}
		
		// Only the first %1 is in the expression. The alias is appended so the copy keeps the
		// original column name, e.g. "date_to_unixts(TIME) TIME".
		convCol = convCol.replaceFirst("%1", colName) + " " + colName;

		// Start by creating a backup table with the converted data
		String bckTbl = "create table " + tableName + "_BCK" + " as" + " select ";

		Iterator<String> it = cols.iterator();
		while (it.hasNext()){
			String col = it.next();
			
			if (col.equalsIgnoreCase(colName)){
				bckTbl += convCol + ", ";
			}else{
				bckTbl += col + ", ";
			}
		}
		// Strips the trailing ", ". cols is known to be non-empty here.
		bckTbl = bckTbl.substring(0, bckTbl.length() - 2);
		// Single-value tables are ordered by idx and MRV tables by id.
		bckTbl += " from " + tableName + " order by " + idCol;

		// Create the backup table
		System.out.println("Creating backup table: " + bckTbl);
		// The order is copy, then drop, then rename. If the copy fails, the original table is
		// untouched. If the rename fails after the drop, the data survives only in <table>_BCK.
		stmt.execute(bckTbl);

		// Drop the original table
		System.out.print("Dropping table " + tableName);
		stmt.execute("drop table " + tableName);
		System.out.println("... done");

		// Now rename the backup to be the original
		System.out.print("Renaming table to " + tableName);
		stmt.execute("alter table " + tableName + "_BCK rename to " + tableName);
		System.out.println("... done");
		
		// Now create the required constraints
		createConstraints(cn, tableName, isMRV, cols);
		
		if (postCreateSQL != null){
			System.out.println("Creating constraints...");
			it = postCreateSQL.iterator();
			while (it.hasNext()) {
				String s = it.next();
				System.out.println(s);
				stmt.execute(s);
			}
		}

		stmt.close();
	}

	/**
	 * Create all the required indices/keys etc for the new table
	 * 
	 * @param cn
	 *            the connection to create the indices with
	 * @param tableName
	 *            the table being created
	 * @param isMRV
	 *            true if this is an MRV table, otherwise single value
	 */
	protected void createConstraints(Connection cn, String tableName, boolean isMRV, List<String> columns) throws SQLException {
		Statement stmt = cn.createStatement();

		// They all have a time index!
		stmt.execute("create index " + tableName + "_index1 on " + tableName + " (time)");
		if (isMRV) {
			// Primary Key (ID)
			stmt.execute("alter table " + tableName + " add constraint " + tableName + "_PK primary key (ID)");
			// Unique constraint (<All the key columns>)
			String keyCtrs = createMRVKeyCtrs(columns);
			String idxSql = "alter table %1 add constraint %1_uni unique(%2)";
			// Both %1 placeholders take the table name. For example, "alter table ems_queue_mrv
			// add constraint ems_queue_mrv_uni unique(server, queue)".
			idxSql = idxSql.replaceAll("%1", tableName);
			idxSql = idxSql.replaceAll("%2", keyCtrs);
			stmt.execute(idxSql);
			// MySQL gets auto_increment on id once the key exists. Oracle gets nothing for id
			// here.
			if (!m_isOracle) {
				stmt.execute("alter table " + tableName + " modify id int(10) auto_increment");
			}
		} else {
			// Primary Key (IDX)
			stmt.execute("alter table " + tableName + " add constraint " + tableName + "_PK primary key (IDX)");
			// Add index for ID column
			stmt.execute("create index " + tableName + "_ID_IDX on " + tableName + " (ID)");
		}
		stmt.close();
	}

	// Create the list of MRV columns that need a unique index
	protected String createMRVKeyCtrs(List<String> columns) {
		// The unique key is every column after index 0 (the id) up to, but not including, the time
		// column. For example, [id, server, queue, time, ...] gives "server, queue". If time sits
		// at index 1, keyCols stays empty and the substring call throws
		// StringIndexOutOfBoundsException.
		int end = columns.indexOf("time");
		if (end == -1){
			// may have been converted
			end = columns.indexOf("TIME");
		}
		String keyCols = "";
		for (int i = 1; i < end; i++) {
			keyCols += columns.get(i) + ", ";
		}

		return keyCols.substring(0, keyCols.length() - 2);
	}

	/*
	 * Get a list containing the column names to use in select statement. The
	 * order of which matches that of the table or null if the column to be
	 * converted is already of a numeric type
	 */
	protected List<String> getTableColumns(Connection cn, String tableName, String column) throws SQLException {
		Map<String, Integer> tuples = DbUtilFactory.getDbTableUtils(m_dbMetaData).getColumnMap(
				m_dbMetaData, tableName, null);
		List<String> columns = new ArrayList<String>();
		// Returns null as soon as the target column already has an integer or decimal type, which
		// marks the table as converted. Otherwise it returns every column name in the map's
		// iteration order. An empty result means the table was not found. The positional rule in
		// createMRVKeyCtrs depends on this order.
		for (Map.Entry<String, Integer> tuple : tuples.entrySet()){
			if (tuple.getKey().equalsIgnoreCase(column)){
				switch(tuple.getValue()){
				case java.sql.Types.INTEGER:
	            case java.sql.Types.DECIMAL:
	            case java.sql.Types.NUMERIC:
	            case java.sql.Types.BIGINT:
	            	return null; // table already converted
				}
			}
			columns.add(tuple.getKey());
		}
		return columns;
	}

	/**
	 * Convert the supplied table to using new integer timestamps
	 * 
	 * @param cn
	 *            the database connection to use
	 * @param tableName
	 *            the table to convert
	 * @param convCols
	 *            the column to convert
	 * @param orderByCol
	 *            the column to order the table by (when creating backup)
	 * @param postCreateSQL
	 *            statements to run after the table is recreated, or null
	 * @throws SQLException
	 */
	protected void convertOtherTable(Connection cn, String tableName, List<String> convCols,
			String orderByCol, List<String> postCreateSQL) throws SQLException {

		System.out.println("\n**** Converting table: " + tableName + " Columns: " + convCols + " ****");

		// Only the first column in convCols decides whether the table is already converted or
		// missing.
		List<String> cols = getTableColumns(cn, tableName, convCols.get(0));
		if (cols == null){
			System.out.println("Table has already been converted");			
			return;
		}else if (cols.isEmpty()){
			System.out.println("Table doesn't exist - conversion skipped");
			return;
		}

		Statement stmt = cn.createStatement();

		// Create the statement needed for this table
		String convCol = "(unix_timestamp(%1) * 1000) + " + TZ_OFFSET + " %1";
		if (m_isOracle) {
			convCol = "date_to_unixts(%1) %1";
		}

		// Start by creating a backup table with the converted data
		String bckTbl = "create table " + tableName + "_BCK" + " as" + " select ";

		Iterator<String> it = cols.iterator();
		while (it.hasNext()) {
			String col = it.next();
			// Check if column is on our conversion list
			// - backup our converted columns over old ones
			int idx = convCols.indexOf(col.toLowerCase());
			if (idx == -1){
				idx = convCols.indexOf(col.toUpperCase());
			}
			if (idx != -1) {
				// %1 occurs twice, as the argument and as the alias, so replaceAll keeps the
				// column name. For example, "date_to_unixts(update_date) update_date".
				bckTbl += convCol.replaceAll("%1", convCols.get(idx)) + ", ";
			} else {
				// It's not on the convert list
				// so just add the column name to the statement.
				bckTbl += col + ", ";
			}
		}
		bckTbl = bckTbl.substring(0, bckTbl.length() - 2);
		bckTbl += " from " + tableName + " order by " + orderByCol;

		// Create the backup table
		System.out.println("Creating backup table: " + bckTbl);
		stmt.execute(bckTbl);

		// Drop the original table
		System.out.print("Dropping table " + tableName);
		stmt.execute("drop table " + tableName);
		System.out.println("... done");

		// Now rename the backup to be the original
		System.out.print("Renaming table to " + tableName);
		stmt.execute("alter table " + tableName + "_BCK rename to " + tableName);
		System.out.println("... done");
		
		if (postCreateSQL != null){
			System.out.println("Creating constraints...");
			it = postCreateSQL.iterator();
			while (it.hasNext()) {
				String s = it.next();
				System.out.println(s);
				stmt.execute(s);
			}
		}

		stmt.close();
	}
}
