package com.talnoro.ghviewer.dbdataadmin;

import com.talnoro.ghviewer.exception.InvalidCommandLineValue;
import com.talnoro.ghviewer.exception.InvalidConfigProperty;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionParameters;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * A utility class for purging/tidying up collected historical data.
 */
public class DBDataAdmin {
// CONSTANTS
    /** The version of this utility. */
    private static final String VERSION = "1.0.0";

    /** The number of milliseconds in a day. */
    private static final long MS_PER_DAY = (1000 * 60 * 60 * 24);


// INSTANCE VARAIBLES

    private Properties m_config;

    /** Flag indicating if running in debug mode. Default is <code>false</code>*/
    private boolean m_debugMode = false;

    // JDBC Driver

    /** The JDBC driver type. */
    private String      m_dbDriverType    = null;

    /** The JDBC connection string. */
    private String      m_dbConnString    = null;

    /** The JDBC username. */
    private String      m_username        = null;

    /** The JDBC password. */
    private Password    m_password        = null;


    /** The number of DB connections in the data source connection pool. */
    private int         m_dbConnPoolSize       = 1;

    /** The amount of data to retain expressed in milliseconds. */
    private long        m_dataRetention;

    /** A timestamp for the current time. */
    private final long  m_currentTime   = System.currentTimeMillis();

    /**
     * The list of drivers currently known about.
     */
    private final HashMap<String,DriverTemplate> m_driverList = new HashMap<String,DriverTemplate>();

    /** The DB connection pool. */
    private DbConnectionPool    m_dbConnPool;

    /** The DB connection. */
    private Connection          m_connection;

    /** The DB product version. */
    private String              m_dbVersion;

    /** The DB product name. */
    private String              m_dbName;

    /** The handle of the shutdown hook. */
    private Thread              m_shutdownHook;

// INSTANCE METHODS
    /**
     * Constructor.  Creates an instance of the utility program.
     * @param args  the command line arguments.
     * @throws InvalidConfigProperty
     * @throws InvalidCommandLineValue
     */
    public DBDataAdmin(String[] args) throws InvalidConfigProperty, InvalidCommandLineValue {
        // add a shutdown hook so that we can rollback or changes
        // if the user interupts the processing.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook = new Thread() {
            // Runs at any JVM exit, including the System.exit calls in processCmdLine.
            // m_connection is null until process() obtains one, so at that point only the message
            // prints.
            @Override
            public void run() {
                if (m_connection != null) {
                    try {
                        System.out.println("Rolling back changes");
                        m_connection.rollback();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Shutting down process!");
            }});
        // Order matters. Drivers must be registered before checkConfigParams looks one up, and
        // processCmdLine loads m_config, which checkConfigParams reads.
        outputStartupBanner();
        setUpDBDrivers();
        processCmdLine(args);
        checkConfigParams();
    }

    /**
     * Executed the DB purge process.
     * @throws SQLError
     */
    public void process() throws SQLError {
        try {
            if (m_debugMode) {
                System.out.println("\n\n**** DEBUG MODE ****\n\n");
            }
            System.out.println("\n*** Will connect to db: " + m_dbConnString + "/" + m_username);
            // Integer division, so whole days only.
            System.out.println("*** Will delete all data that is not within the last " + (m_dataRetention / MS_PER_DAY) + " days.");
            System.out.println("*** I.e. any data that falls before " + new Date(m_currentTime - m_dataRetention));

            m_connection = m_dbConnPool.getConnection();
            // Auto-commit is off, so each plugin's statements commit or roll back together in
            // X_doDelete. Uncommitted work is also left for the shutdown hook to roll back.
            m_connection.setAutoCommit(false);

            // get the DB version information
            DatabaseMetaData md = m_connection.getMetaData();
            m_dbVersion = md.getDatabaseProductVersion();
            m_dbName = md.getDatabaseProductName();

            // Each plugin is its own transaction. A failure rolls back only that plugin and
            // returns false, which is ignored, so later plugins still run and earlier commits
            // stay.
            X_doDelete(X_createSQL_RVHI(), "RVHI");
            X_doDelete(X_createSQL_RVDQ(), "RVDQ");
            X_doDelete(X_createSQL_RVTRACE(), "RVTRACE");
            X_doDelete(X_createSQL_EMS(), "EMS");

        } catch (Exception e) {
            throw new SQLError("Failed to process data purge", e);
        } finally {
            // The connection is returned to the pool but the field keeps its reference.
            if (m_connection != null) {
                m_dbConnPool.releaseConnection(m_connection);
            }
        }
    }

    /**
     * Execute the SQL statement to delete the rows from the database.
     * @param sqlStmts  the list of SQL statements to execute
     * @return <code>false</code> if an error occurred otherwise <code>true</code>
     */
    private boolean X_doDelete(List<String> sqlStmts, String plugin) {
        if (sqlStmts.isEmpty()) {
            return false;
        }

        System.out.println("\n##### Processing data for " + plugin + " plugin tables #####");

        try {
            Statement   stmt = m_connection.createStatement();
            for (int i=0; i<sqlStmts.size(); i++) {
                String sql = sqlStmts.get(i);
                System.out.println("\nExecuting statement: " + sql);
                int count = stmt.executeUpdate(sql);
                System.out.println("Rows deleted from table: " + count);
            }
            // Debug mode executes the deletes to report real row counts, then rolls them back so
            // nothing persists.
            if (m_debugMode) {
                System.out.print("\n*** Statements executed successfully - rolling back changes");
                m_connection.rollback();
            } else {
                System.out.print("\n*** Statements executed successfully - committing changes");
                m_connection.commit();
            }
            System.out.println(" .... DONE\n");
            return true;
        } catch (SQLException e) {
            try {
                System.err.println("Failed to execute statement - " + e.getMessage());
                System.err.print("*** Rolling back changes");
                m_connection.rollback();
                System.err.println(" .... DONE\n");
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Create the SQL statements for each table in the RVHI table set.
     * This must create the SQL statements in the proper order to ensure
     * that any primary key constraints are not violated.
     * @return the list of statements to execute.
     */
    private List<String> X_createSQL_RVHI() {
        // Row 0 holds TS table names and row 1 the matching MRV names. Both rows are paired by
        // index and must be the same length. With a single pair, the primary-MRV step adds
        // nothing.
        String[][] tables = {
            {"rvhi_ts"},{"rvhi_mrv"}
        };
        List<String>    sql = new ArrayList<String>();
        // Order matters. TS rows go first, then MRV rows left with no TS rows, then primary MRV
        // rows no longer referenced. Every plugin uses the same cutoff from m_currentTime,
        // captured once at construction.
        X_createDeleteTSSql(sql, tables, m_currentTime-m_dataRetention);
        X_createDeleteMRVSql(sql, tables);
        X_createDeletePrimaryMRVSql(sql, tables);
        return sql;
    }

    /**
     * Create the SQL statements for each table in the RVDQ table set.
     * This must create the SQL statements in the proper order to ensure
     * that any primary key constraints are not violated.
     * @return the list of statements to execute.
     */
    private List<String> X_createSQL_RVDQ() {
        // The last pair is treated as the primary subsource by X_createDeletePrimaryMRVSql.
        String[][] tables = {
            {"dqmember_ts","dqgroup_ts"},{"dqmember_mrv","dqgroup_mrv"}
        };
        List<String>    sql = new ArrayList<String>();
        X_createDeleteTSSql(sql, tables, m_currentTime-m_dataRetention);
        X_createDeleteMRVSql(sql, tables);
        X_createDeletePrimaryMRVSql(sql, tables);
        return sql;
    }

    /**
     * Create the SQL statements for each table in the RVTrace table set.
     * This must create the SQL statements in the proper order to ensure
     * that any primary key constraints are not violated.
     * @return the list of statements to execute.
     */
    private List<String> X_createSQL_RVTRACE() {
        String[][] tables = {
            {"rvtrace_subject_ts","rvtrace_retrans_ts", "rvtrace_multicast_ts", "rvtrace_ptp_ts", "rvtrace_network_ts"},
            {"rvtrace_subject_mrv","rvtrace_retrans_mrv", "rvtrace_multicast_mrv", "rvtrace_ptp_mrv", "rvtrace_network_mrv"}
        };
        List<String>    sql = new ArrayList<String>();
        X_createDeleteTSSql(sql, tables, m_currentTime-m_dataRetention);
        X_createDeleteMRVSql(sql, tables);
        X_createDeletePrimaryMRVSql(sql, tables);
        return sql;
    }

    /**
     * Create the SQL statements for each table in the EMS table set.
     * This must create the SQL statements in the proper order to ensure
     * that any primary key constraints are not violated.
     * @return the list of statements to execute.
     */
    private List<String> X_createSQL_EMS() {
        String[][] tables = {
            {"ems_topic_ts","ems_queue_ts","ems_route_ts","ems_server_ts"},
            {"ems_topic_mrv","ems_queue_mrv","ems_route_mrv","ems_server_mrv"}
        };
        List<String>    sql = new ArrayList<String>();
        X_createDeleteTSSql(sql, tables, m_currentTime-m_dataRetention);
        X_createDeleteMRVSql(sql, tables);
        X_createDeletePrimaryMRVSql(sql, tables);
        return sql;
    }

    /**
     * Creates a set of "delete from" SQL statements for a set of tables
     * for a given collection date.
     * @param sql           the list to contain the SQL statements (delete order)
     * @param tbls          the list of table names that have TS rows
     * @param date          the retention date
     */
    private void X_createDeleteTSSql(List<String> sql, String[][] tbls, long date) {
        for (int i=0; i<tbls[0].length; i++) {
            // The cutoff is an epoch-millisecond number inlined as a literal, so the time column
            // is compared in milliseconds.
            sql.add("delete from " + tbls[0][i] + " where time < " + date);
        }
    }

    /**
     * Create the SQL statements for the MRV tables - it is assumed that
     * TS data has already been deleted, so that any remaining MRVs must
     * have rows in TS table to be deleted.
     * @param sql   the list to add the SQL statements to.
     * @param tbls
     */
    private void X_createDeleteMRVSql(List<String> sql, String[][] tbls) {
        // m_dbName and m_dbVersion are read in process() before any builder runs, so builders must
        // not be called earlier. On MySQL 4.x only the TS deletes are produced.
        if (m_dbName.equalsIgnoreCase("MySQL") && (m_dbVersion.startsWith("4."))) {
            return;     // sub-query statements are skipped for MySQL V4
        }

        // Where a group has several pairs, the primary (last) one is left to
        // X_createDeletePrimaryMRVSql, which also checks the child MRV tables.
        for (int i=0; i<Math.max(1, tbls[0].length-1); i++) {
            String tsTbl = tbls[0][i];
            String mrvTbl = tbls[1][i];
            // Example: "delete from dqmember_mrv where 0 = (select count(*) from dqmember_ts B
            // where dqmember_mrv.id=B.id)". The table name, not an alias, qualifies the outer row:
            // MariaDB rejects an alias in a single-table delete.
            sql.add("delete from " + mrvTbl + " where 0 = (select count(*) from " + tsTbl + " B where " + mrvTbl + ".id=B.id)");
        }
    }

    /**
     * Create the SQL statements for the MRV tables.
     * @param sql   the list to add the SQL statements to.
     * @param tbls
     */
    private void X_createDeletePrimaryMRVSql(List<String> sql, String[][] tbls) {
        if (m_dbName.equalsIgnoreCase("MySQL") && (m_dbVersion.startsWith("4."))) {
            return;     // sub-query statements are skipped for MySQL V4
        }

        // tbls contains the names of each subsource MRV table construct the rememder
        // of the SQL statement. We assume:
        //  a) the primary mrv table is last

        int ssCount = tbls[0].length;
        if (ssCount <=1) {
            return; // only one subsource
        }

        // The primary pair is the last index. For RVDQ, a dqgroup_mrv row is kept if dqgroup_ts or
        // dqmember_mrv (via column dqgroup_mrv_id) still references it.
        String primaryMRV = tbls[1][ssCount-1];
        String primaryTS = tbls[0][ssCount-1];
        String s = "delete from " + primaryMRV + " " +
            "where 0 = (select count(*) from " + primaryTS + " B where " + primaryMRV + ".id=B.id) and ";
        for (int i=0; i<ssCount-1; i++) { // cross-reference other MRV table(s)
            s += "0 = (select count(*) from " + tbls[1][i] + " B" +
                " where " + primaryMRV + ".id=B." + primaryMRV + "_id) and ";
        }
        // Drops the trailing "and " (4 characters), leaving a trailing space.
        sql.add(s.substring(0, s.length()-4));
    }

    /**
     * Output the banner to the console.
     */
    protected void outputStartupBanner() {
        System.out.println("==============================================================");
        System.out.println("GHViewer DBTidy");
        System.out.println("(c) 1996-2006 Example Software Limited");
        System.out.println("All Rights Reserved");
        System.out.println("Product Number: GHC00200B");
        System.out.println("Version " + VERSION);
        System.out.println("==============================================================");
    }


    /**
     * Process the supplied command line arguments.
     * @param args  the command line arguments
     * @throws InvalidConfigProperty an error occurred within the configuration file.
     * @throws InvalidCommandLineValue an invalid command line value has been specified.
     */
    protected void processCmdLine(String[] args) throws InvalidConfigProperty, InvalidCommandLineValue {
        String  configFile = "GHViewerServer.cfg";
        String  period = "";
        // -1 marks "not given"; the retention value is mandatory.
        m_dataRetention = -1;

        for (int i=0; i<args.length; i++) {
            if (args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("-h")) {
                outputHelpBanner();
                System.exit(1);
            } else if (args[i].equalsIgnoreCase("-c")) {
                i++;
                configFile = args[i];
            } else if (args[i].equalsIgnoreCase("-r")) {
                i++;
                period = args[i];
                // A missing value after -r ends up here too: the index error is caught and
                // reported with an empty period. Zero or negative days exit below.
                try {
                    m_dataRetention = Long.parseLong(period);
                    m_dataRetention *= MS_PER_DAY; // convert days to ms
                    if (m_dataRetention < 1) {
                        System.err.println("Retention period must be greater than 0");
                        System.exit(1);
                    }
                } catch (Exception e) {
                    System.err.println("Retention period value is invalid: " + period);
                    outputHelpBanner();
                    System.exit(1);
                }
            } else if (args[i].equalsIgnoreCase("-debug")) {
                m_debugMode = true;
            }
        }
        // Only true when -r was never given, since any parsed value below 1 has already exited.
        if (m_dataRetention < 0) {
            System.err.println("Must specify the data retention value");
            outputHelpBanner();
            System.exit(1);
        }
        // Loaded after all arguments are read, so the position of -c does not matter.
        loadConfigFile(configFile);
    }

    /**
     * Load up the config file.
     * @param configFile  the configuration filename.
     * @throws InvalidConfigProperty if there is an error with a config property
     */
    protected void loadConfigFile(String configFile) throws InvalidConfigProperty {
        try {
            InputStream is = new FileInputStream(configFile);
            m_config = new Properties();
            m_config.load(is);
        } catch (Exception e) {
            throw new InvalidConfigProperty("Failed to read config file " + configFile + " - " + e.getMessage());
        }
    }

    /**
     * Output the help banner.
     */
    private void outputHelpBanner() {
        System.out.println("Usage: DBTidy -c <config> -r <retention_period> -h");
        System.out.println(" <config>           - the server config file containing JDBC connection details.");
        System.out.println("                      the default is 'GHViewerServer.cfg'");
        System.out.println(" <retention_period> - the number of days of data to retain.");
        System.out.println(" -h                 - this help output");
    }

    /**
     * Check the configuration parameters and create the DB connections.
     * @throws InvalidConfigProperty
     */
    protected void checkConfigParams() throws InvalidConfigProperty {

        m_dbConnPoolSize = getIntegerProperty("db.pool.connections", m_dbConnPoolSize);
        m_dbDriverType = m_config.getProperty("db.driver.type");
        m_dbConnString = m_config.getProperty("db.connection.string");
        m_username = m_config.getProperty("db.username");

        try {
            String password = m_config.getProperty("db.password");
            // A missing password becomes an empty string, so m_password is always set past this
            // block. Only driver, connection string and username are checked for emptiness.
            password = (password == null) ? "" : password;
            // unencrypted passwords are also accepted
            if (Password.isEncrypted(password)) {
                m_password = new Password(password);
            } else {
                m_password = new Password();
                m_password.setPassword(password);
            }
        } catch (Throwable e) {
            throw new InvalidConfigProperty("Failed to decrypt password");
        }

        if ((m_dbDriverType == null) || (m_dbConnString == null) || (m_username == null) || (m_password == null) ||
            (m_dbDriverType.length() == 0) || (m_dbConnString.length()==0) || (m_username.length()==0)) {
            throw new InvalidConfigProperty("All database connection parameters must have valid values");
        }

        // for any user specified DB's create a driver template instance for them
        // at runtime.  This is used to deal with connections later on.
        if (!m_driverList.containsKey(m_dbDriverType.toLowerCase())) {
            DriverTemplate drv = DriverTemplate.newInstance("UserDefined", m_dbDriverType, m_dbConnString);
            m_driverList.put(m_dbDriverType.toLowerCase(), drv);
            createDBConnections();
        } else {
            createDBConnections();
        }
    }

    /**
     * Create the DB connection for the DB drivers.
     * @throws InvalidConfigProperty an error occurred reading a configuration propery
     */
    protected void createDBConnections() throws InvalidConfigProperty {
        // Always non-null, because checkConfigParams registers the type before calling this.
        DriverTemplate  drv = m_driverList.get(m_dbDriverType.toLowerCase());
        DbConnectionFactory dbFactory = new DbConnectionFactory();
        DbConnectionParameters dbConn = new DbConnectionParameters(drv.getDriverClass(), m_dbConnString, m_username,
            m_password);
        DbConnectionPoolParameters dbPoolParams =
            new DbConnectionPoolParameters(dbConn.getDriverClass(), m_dbConnString, m_username, m_password,
                String.valueOf(m_dbConnPoolSize));
        m_dbConnPool = new DbConnectionPool(dbPoolParams, dbFactory, "default");
    }

    /**
     * Set up the DB drivers.
     */
    protected void setUpDBDrivers() {
        DriverTemplate[] templates = DriverTemplate.getTemplates();
        for (DriverTemplate drv : templates) {
            // A later template with the same lowercase type replaces an earlier one.
            m_driverList.put(drv.getDBType().toLowerCase(), drv);
        }
    }

    /**
     * Read the integer property from the configuration.
     * @param property      property name.
     * @param defaultValue  default value
     * @return int
     * @throws InvalidConfigProperty an error occurred reading a configuration property
     */
    protected int getIntegerProperty(String property, int defaultValue) throws InvalidConfigProperty {
        try {
            String str = m_config.getProperty(property);
            if (str == null) {
                return defaultValue;
            }
            int tmp = Integer.parseInt(str);
            // Zero and negative values reuse NumberFormatException, so they get the same message
            // as non-numeric text.
            if (tmp <= 0) {
                throw new NumberFormatException();
            }
            return tmp;
        } catch (NumberFormatException e) {
            throw new InvalidConfigProperty("A positve integer value must be specified for '" + property + "'!");
        }
    }

    /**
     * Main entry point.
     * @param args the command line argument
     */
    public static void main(String[] args) throws Exception {
        DBDataAdmin admin = new DBDataAdmin(args);
        admin.process();

        // Reached only if process() succeeded. If it threw, the hook still runs at exit.
        Runtime.getRuntime().removeShutdownHook(admin.m_shutdownHook);
    }
}
