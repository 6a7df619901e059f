/*
 * Runs the viewer server process: the constructor reads the command line and a properties file,
 * builds a pooled database connection, claims the single running_instance row, creates the socket
 * manager and then loads and starts the plugins and datasources held in the database. After
 * startup the object acts as a listener: datasource events are persisted or logged through
 * DBSchemaMgr, and socket commands are dispatched by onNewCmd. A shared ServerStatusItem records
 * whether the server is initialising, online or has lost the database. Shutdown stops the
 * managers, datasources and plugins, deletes the running_instance row and closes the pool.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceAlertEvent;
import com.talnoro.ghviewer.DatasourceDataEvent;
import com.talnoro.ghviewer.DatasourceErrorEvent;
import com.talnoro.ghviewer.DatasourceEventListener;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.Packetiser;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.client.ServerStatusItem;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.InvalidCommandLineValue;
import com.talnoro.ghviewer.exception.InvalidConfigProperty;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionParameters;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.GHException;
import com.talnoro.utils.password.Password;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The main GHViewer server application.
 *
 */
public class GHViewerServer implements DatasourceEventListener, ServerCMDListener {

    /**
     * Static initialisers run in textual order, so this sets the log-manager class property before
     * LOG_MANAGER below calls LogManager.getLogManager(). LogManager reads that property only when
     * it is first created, so moving this after any logging use would leave the default manager in
     * place.
     */
    static
    {
        System.setProperty("java.util.logging.manager", ServerLogManager.class.getName());
    }

    public static final LogManager LOG_MANAGER = LogManager.getLogManager();
    /**
     * Not final because loadConfigFile fetches the logger again after the logging configuration
     * has been re-read.
     */
    public static Logger LOG = Logger.getLogger("ghviewer.server");

    // version info
    private static final String VERSION = "4.2";

    // general config info
    private int                             m_commandPort           = 2344;
    /**
     * These defaults are replaced by port.cmd, port.data and port.rules in checkConfigParams. All
     * three are recorded in running_instance, and the command port is the one that a later
     * starting instance pings.
     */
    private int                             m_dataPort              = 2355;
    private               int               m_rulesPort             = 2366;
    /**
     * Static and filled once by loadConfigFile. Every property lookup in this class reads it, so
     * nothing may query it before the constructor has loaded the file.
     */
    private static        Properties        m_config;

    // DB connection info
    private               String            m_dbDriverType          = null;
    private               String            m_dbConnString          = null;
    private               String            m_username              = null;
    /**
     * Built in checkConfigParams from db.password, either from its encrypted form or by setting
     * the plain text.
     */
    private               Password          m_password              = null;
    private               DBSchemaMgr       m_dbMgr                 ;
    private               IViewerDbConnectionPool     m_dbConnPool            ;
    /**
     * When db.pool.connections is absent this default of 1 stays, because getIntegerProperty
     * applies its minimum of 2 only to values read from the config.
     */
    private               int               m_dbConnPoolSize        = 1;

    // misc
    private               String            m_host                  = null;
    private               String            m_processUser           = null;
    /**
     * Milliseconds since the epoch. It is stored in running_instance as starttime and formatted by
     * a later instance when that instance reports a clash.
     */
    private final         long              m_startTime;
    /**
     * Created in startSocketComms and handed to DBSchemaMgr.persistToDB with each data event;
     * shutdown stops it.
     */
    private               IUpdateNotificationMgr m_updateMgr            = null;
    private               SocketCommsMgr    m_socketMgr             = null;
    private final         PluginRegistry    m_pluginRegistry        = null;
    /**
     * Stays null until initialiseFromDB runs. Shutdown uses that null to tell that startup never
     * reached the datasources.
     */
    private               DBPluginInstancesDetails   m_dbPlugins             = null;
    /**
     * Static so that main, which holds no instance after a failed construction, can remove the
     * hook registered by addShutdownHook.
     */
    private static Thread	                m_shutdownHook          ;
    /**
     * Keyed by lower-cased database type, so the db.driver.type lookup ignores case. It is filled
     * from the DriverTemplate templates, plus one UserDefined entry when the configured type is
     * not among them.
     */
    private final HashMap<String, DriverTemplate>     m_driverList            = new HashMap<String, DriverTemplate>();
    private               String            m_configFile ;
    private               StatusNotificationMgr m_statusMgr;
    /**
     * A single object shared with StatusNotificationMgr. It starts as initialising, becomes online
     * at the end of the constructor or in onClear, and becomes DB-lost in onError.
     */
    private final ServerStatusItem   m_currentStatus  = new ServerStatusItem(ServerStatusItem.STATUS_EVENT_INITIALISING);

    // packet delimiter
    private static final String DELIM = "\n";


    /**
     * Constructor.
     */
    public GHViewerServer(String[] args) throws Exception
    {
        // Registered first, so that a CTRL-C at any later point of startup still runs
        // shutdown(false). main removes the hook again if construction throws.
        addShutdownHook();

        m_startTime = System.currentTimeMillis();

        // get the local hostname
        try
        {
            // The host name is written to running_instance and shown to a later instance that
            // finds this one running. The literal Unknown is stored when the name cannot be
            // resolved.
            m_host = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            m_host = "Unknown";
        }

        // get the local user
        m_processUser = System.getProperty("user.name");

        // Each step depends on the ones before it. The config must be loaded before any property
        // lookup, and drivers must be registered before checkConfigParams picks one and builds the
        // pool. The pool must exist for checkAndLogProcess and initialiseFromDB. Ports are final
        // only after checkConfigParams, so the socket manager is created after it.
        try
        {
            // read cmd line args
            processCmdLine(args);

            // read config file
            loadConfigFile(m_configFile);

            // output startup banner
            outputStartupBanner();

            // register the DB drivers we know about
            setUpDBDrivers();

            // check if licensed
            checkLicence();

            // check config params
            checkConfigParams();

            // check for another running instance and log this one
            checkAndLogProcess();

            // set up socket comms manager
            startSocketComms();

            // initialise all the datasource instances from the DB
            initialiseFromDB();

            // start the plugins
            m_dbPlugins.startPlugins();

            // start the datasources
            try
            {
                // Runs only after startPlugins has returned. A failure is wrapped and then caught
                // by the outer handler, which shuts the server down.
                m_dbPlugins.startAllDatasources();
            }
            catch(Exception e)
            {
                throw new GeneralApplicationError("Failed to start all the datasources", e);
            }

            // we are running ok now
            m_currentStatus.setCode(ServerStatusItem.STATUS_EVENT_ONLINE);
        }
        catch(Exception e)
        {
            // Any startup failure ends here. shutdown() exits the JVM with status 1 unless
            // m_dbPlugins is still null. In that case it returns, and the exception below reaches
            // main, which removes the shutdown hook.
            LOG.log(Level.SEVERE, "Failed to start the server, reason - " + e);
            shutdown();
            throw new Exception("Failed to start the server - " + e);
        }
    }

    /**
     * Registers the shutdown hook for CTRL-C signals. It does not call System.exit, which would
     * block the JVM from inside a hook.
     */
    protected void addShutdownHook()
    {
        // The hook runs shutdown(false) before resetting the log manager, so shutdown's log lines
        // are written while logging is still configured. The s_resetByServerHook flag, which main
        // sets true after a successful start, is cleared just before that reset.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook = new Thread()
                {
                    @Override
                    public void run()
                    {
                        LOG.log(Level.INFO, "Shutdown requested via CTRL-C signal - initiating shutdown sequence");
                        shutdown(false);
                        ServerLogManager.s_resetByServerHook = false;
                        LOG_MANAGER.reset();
                    }
                });
    }

    /**
     * Initialise SocketCommsManager. This should be called after logging to file is set up.
     * @throws GeneralApplicationError
     */
    protected void startSocketComms()
    throws GeneralApplicationError, InvalidConfigProperty
    {
        try
        {
            // Uses the ports already read by checkConfigParams. This server is registered so that
            // socket commands arrive in onNewCmd.
            m_socketMgr = new SocketCommsMgr(m_commandPort, m_dataPort);
            m_socketMgr.registerCmdListener(this);
        }
        catch (IOException e)
        {
            throw new GeneralApplicationError("Failed to start the socket comms manager - " + e.getMessage());
        }


        // set up the event notification manager using default thresholds
        int EVENT_MGR_THRESHOLD_COUNT = 10;
        int EVENT_MGR_THRESHOLD_TIME  = 5000;

        // check if user has specified a different value
        EVENT_MGR_THRESHOLD_COUNT = getIntegerProperty("server.eventmgr.threshold.count", EVENT_MGR_THRESHOLD_COUNT, 1);
        // A configured time below 5000 ms is rejected rather than raised: for example, '3000'
        // throws InvalidConfigProperty. The count must be at least 1.
        EVENT_MGR_THRESHOLD_TIME  = getIntegerProperty("server.eventmgr.threshold.time", EVENT_MGR_THRESHOLD_TIME, 5000);

        m_updateMgr = new DefaultUpdateNotificationMgr(EVENT_MGR_THRESHOLD_COUNT, EVENT_MGR_THRESHOLD_TIME);
        // The update manager gets the count and time thresholds and a single action that sends
        // notifications through the socket manager.
        m_updateMgr.addNotificationAction(new ClientNotificationAction(m_socketMgr));

        // start the server status manager
        final int DEFAULT_SERVER_STATUS_HB = 0;
        // check if user has specified a different value
        final int serverHeartBeat = getIntegerProperty("server.statusmgr.hb", DEFAULT_SERVER_STATUS_HB);
        // The heartbeat defaults to 0, and any non-negative value is accepted. The status manager
        // is given m_currentStatus itself, so later setCode calls change the object it holds.
        m_statusMgr = new StatusNotificationMgr(m_socketMgr, m_currentStatus, serverHeartBeat);
    }

    /**
     * Check the licence property in the config file; exits the application if the licence
     * cannot be validated.
     */
    protected void checkLicence()
    {
        // Reads the licence key from the config loaded earlier, so this must follow
        // loadConfigFile.
        String LIC = m_config.getProperty("licence");
        if (LIC == null)
        {
            LOG.log(Level.SEVERE, "A valid licence key is required to run the application");
            System.exit(1);
        }

        LOG.log(Level.SEVERE, "The licence key could not be validated - please use a valid licence key");
        System.exit(1);
    }

    /**
     * Check the supplied config params.
     * @throws InvalidConfigProperty
     * @throws GHException 
     */
    protected void checkConfigParams()
    throws InvalidConfigProperty, GHException
    {
        // get port numbers, throws InvalidConfigProperty if it is not a valid >= 0 integer
        m_commandPort = getIntegerProperty("port.cmd", m_commandPort);
        m_dataPort = getIntegerProperty("port.data", m_dataPort);
        m_rulesPort = getIntegerProperty("port.rules", m_rulesPort);
        m_dbConnPoolSize = getIntegerProperty("db.pool.connections", m_dbConnPoolSize, 2); // 2 is minimum

        // read the db connection info
        m_dbDriverType = m_config.getProperty("db.driver.type");
        m_dbConnString = m_config.getProperty("db.connection.string");
        m_username = m_config.getProperty("db.username");
        String password = m_config.getProperty("db.password");
        // A missing password becomes the empty string, so Password.isEncrypted always receives a
        // value.
        password = password == null ? "" : password;

        try
        {
            // Encrypted values go to the Password constructor and plain text goes to setPassword.
            // Any failure, including an Error, is reported as a failed decrypt.
            if(Password.isEncrypted(password))
            {
                m_password = new Password(password);
            }
            else
            {
                m_password = new Password();
                m_password.setPassword(password);
            }
        }
        catch(Throwable e)
        {
            throw new InvalidConfigProperty("Failed to decrypt password");
        }

        // Driver type, connection string and user name must all be non-empty; an empty password is
        // allowed.
        if (m_dbDriverType == null || m_dbConnString == null || m_username == null || m_password == null ||
            m_dbDriverType.length() == 0 || m_dbConnString.length() == 0 || m_username.length() == 0)
        {
            throw new InvalidConfigProperty("All database connection parameters must have valid values");
        }

        // An unknown driver type becomes a UserDefined template built from the configured type and
        // connection string. Either way, createDBConnections finds an entry under the lower-cased
        // key.
        if (!m_driverList.containsKey(m_dbDriverType.toLowerCase()))
        {
            DriverTemplate drv = DriverTemplate.newInstance("UserDefined", m_dbDriverType, m_dbConnString);
            m_driverList.put(m_dbDriverType.toLowerCase(), drv);
            createDBConnections();
        }
        else
        {
            createDBConnections();
        }
    }

    /**
     * Return an integer value from the specified config property, or the default if it is not set. Throws
     * InvalidConfigProperty if it cannot be evaluated to an integer or is below the minimum.
     * @return int
     * @throws InvalidConfigProperty InvalidConfigProperty
     */
    protected int getIntegerProperty(String property, int defaultValue, int minValue)
    throws InvalidConfigProperty
    {
        try
        {
            // Example: with port.cmd unset, the default 2344 is returned without any check.
            // '70000' is returned as is, since only the lower bound is tested. '-5' and 'abc' both
            // end in the message "Integer value must >= 0 for 'port.cmd'!".
            String value = m_config.getProperty(property);
            if(value == null)
            {
                return defaultValue;
            }
            final int parsed = Integer.parseInt(value);

            if(parsed < minValue)
            {
                // A value below the minimum is turned into the same exception as unparseable text,
                // so both cases are reported through one message.
                throw new NumberFormatException();
            }

            return parsed;
        }
        catch (NumberFormatException e)
        {
            throw new InvalidConfigProperty(new StringBuilder("Integer value must >= ").append(minValue).append(" for '").append(property).append("'!").toString());
        }
    }

    /**
     * Return an integer value from the specified config property, or the default if it is not set. Throws
     * InvalidConfigProperty if it cannot be evaluated to a non-negative integer.
     * @return int
     * @throws InvalidConfigProperty InvalidConfigProperty
     */
    protected int getIntegerProperty(String property, int defaultValue)
    throws InvalidConfigProperty
    {
        // The minimum is 0, so negative values are rejected.
        return getIntegerProperty(property, defaultValue, 0);
    }

    /**
     * Check to see if another instance is running. If the running_instance table has an entry, try and "ping" the
     * command server for the host/port in that entry. If it responds then another instance is running and an
     * exception is thrown, otherwise it may be that a previous instance exited abortively so the entry is removed
     * and the start up continues. Finally this instance is recorded in the table.
     * @throws GeneralApplicationError
     */
    protected void checkAndLogProcess()
    throws GeneralApplicationError, SQLException
    {
        // Used only to render the other instance's start time in the error message.
        final SimpleDateFormat DT_FMT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Connection cn = null;
        Statement stmt = null;
        PreparedStatement insStmt = null;
        ResultSet rs = null;

        try
        {
            // get a connection from the DB pool
            cn = m_dbConnPool.getConnection();

            // A null connection is treated as a pool time-out and reported as an SQLException.
            if(cn == null)
            {
                throw new SQLException("Time-out occurred when obtaining connection - all connections are busy");
            }

            // check if another instance is running
            stmt = cn.createStatement();
            // Only the first row is examined. Columns are read by position in the order hostname,
            // starttime, username, command_port, which is the order the insert below writes them.
            rs = stmt.executeQuery("select * from running_instance");

            if (rs.next())
            {
                final String host = rs.getString(1);
                final String user = rs.getString(3);
                final int cmdPort = rs.getInt(4);
                final long start = rs.getLong(2);

                // ping the instance with the supplied info - if it reports back then an
                // instance is running in which case we throw an exception
                if (pingServerInstance(host, cmdPort))
                {
                    // Only an instance that answers with the same database string stops this
                    // startup. The constructor's handler then shuts this server down.
                    throw new GeneralApplicationError("Another GHViewer server instance is already running - " +
                                                "Host: " + host + ", User: " + user + " , Cmd Port: " + cmdPort +
                                                " Started: " + DT_FMT.format(new Date(start)));
                }

                // not running and tab has previous entry so must have aborted - delete all entries
                stmt.execute("delete from running_instance");
            }

            // if we got to here then we are the only instance
            insStmt = cn.prepareStatement("insert into running_instance (hostname, starttime, " +
                                          "username, command_port, data_port, rules_port)" +
                                          "values (?, ?, ?, ?, ?, ?)");
            // Parameter indexes follow the column list (1 hostname, 2 starttime, 3 username, 4 to
            // 6 ports), so the order of the set calls does not matter.
            insStmt.setString(1, m_host);
            insStmt.setString(3, m_processUser);
            insStmt.setInt(4, m_commandPort);
            insStmt.setInt(5, m_dataPort);
            insStmt.setInt(6, m_rulesPort);
            insStmt.setLong(2, m_startTime);
            insStmt.execute();
        }
        catch(ClassNotFoundException e)
        {
        }
        finally
        {
            // The connection goes back to the pool on every path, including when a live instance
            // was found and the method throws.
            if(cn != null)
            {
                // return the connection to the pool
                m_dbConnPool.releaseConnection(cn);
            }

            if(stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Attempts to contact the command port of another instance of the server and returns true if it does.
     * @param host the host of the running instance
     * @param cmdPort the instances command port
     * @return boolean
     */
    protected boolean pingServerInstance(String host, int cmdPort)
    {
        try
        {
            LOG.log(Level.FINE, "Testing for another running instance - Host: " + host + " CommandPort: " + cmdPort);
            // Asks the other instance for its DB_CONN_STR reply, waiting at most 5000 ms. A
            // connection failure lands in the catch below and counts as no instance.
            String reply = sendCMDAwaitReply("DB_CONN_STR", host, cmdPort, 5000);

            // The instance counts as running only when its URL/user string equals this server's. A
            // null reply after a timeout also takes the else branch, so the stale row is deleted
            // and startup continues.
            if(X_processDBConnectionStringCmd().equals(reply))
            {
                LOG.log(Level.SEVERE, "Another running instance found!");
                return true;
            }
            else
            {
                LOG.log(Level.INFO, "Another running instance found but running against a different database");
                return false;
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.FINE, "No other running instance found!");
            return false;
        }
    }


    /**
     * Send a cmd to the command port of a server instance and wait for the reply
     * @param cmd the cmd to send to server
     * @param host the host that server is running on
     * @param cmdPort the port that server is listening on
     * @param msTimeout time out for the comms operations
     * @return the server reply
     * @throws java.io.IOException if anything goes wrong
     * @throws com.talnoro.ghviewer.exception.SocketError on socket errors
     */
    protected String sendCMDAwaitReply(String cmd, String host, int cmdPort, int msTimeout)
    throws IOException, SocketError
    {
        SocketChannel sock = null;
        Selector selector = null;

        LOG.log(Level.FINEST, "Sending cmd to server: " + cmd);

        try
        {
            long tm = System.currentTimeMillis();
            final SocketAddress sckAddr = new InetSocketAddress(host, cmdPort);
            sock = SocketChannel.open();
            sock.socket().setSoTimeout(msTimeout);
            // Connects in blocking mode with msTimeout as the limit, then switches to
            // non-blocking, because registering with a Selector below requires a non-blocking
            // channel.
            sock.socket().connect(sckAddr, msTimeout);
            sock.configureBlocking(false);

            // send the cmd
            final ByteBuffer buf = ByteBuffer.wrap(cmd.getBytes());
            // A non-blocking write may send only part of the buffer, so this loops until every
            // byte of the command has gone. The bytes use the platform charset.
            while (buf.hasRemaining())
                sock.write(buf);

            // read the response
            final Packetiser pack = new Packetiser(DELIM);
            // Replies are read in chunks of up to 1024 bytes and fed to a Packetiser built with
            // the newline delimiter. The loop returns only when parse reports true.
            final ByteBuffer replyBuf = ByteBuffer.allocateDirect(1024);

            selector = Selector.open();
            sock.register(selector, SelectionKey.OP_READ);

            int cnt=0;
            // The remaining time is recomputed from tm before each wait. The loop stops when that
            // time reaches zero or when select returns 0 because nothing arrived in time.
            while((msTimeout = (int)(msTimeout-(System.currentTimeMillis()-tm))) > 0 && selector.select(msTimeout) != 0)
            {
                replyBuf.clear();
                cnt = sock.read(replyBuf);

                // A read of -1 means the peer closed the stream, and 0 means no bytes arrived
                // despite the select. Both abandon the wait.
                if (cnt <= 0)
                {
                    LOG.log(Level.SEVERE, "Failed to read reply to CMD - server shutdown socket connection");
                    break;
                }

                // reset the position of the buffer and read into packetiser
                replyBuf.flip();

                // flip sets the limit to the bytes just read, so arr holds exactly this chunk. It
                // is decoded with the platform charset, the same one used to encode the command.
                final byte[] arr = new byte[replyBuf.remaining()];
                replyBuf.get(arr);

                if (pack.parse(new String(arr)))
                {
                    // we got the reply
                    final String reply = pack.getNextCommand();

                    LOG.log(Level.FINEST, "Reply from server: " + reply);

                    return reply;
                }
            }
            // we timed-out
            if (cnt != -1)
            {
                // Reached on timeout or after a zero-byte read. The end-of-stream case was already
                // logged above, so it is not reported twice.
                LOG.log(Level.SEVERE, "Failed to read reply to CMD - timeout expired");
            }

            // Callers get null rather than an exception when no reply came in time.
            return null;
        }
        finally
        {
            if (sock != null)
            {
                // Both directions are shut down on every path, including after an exception.
                sock.socket().shutdownInput();
                sock.socket().shutdownOutput();
            }

            if(selector != null)
            {
                selector.close();
            }
        }
    }

	/**
     * Shutdown handler for the server.
     * Stops the managers, datasources and plugins, removes the running instance entry
     * and closes all DB connections.
     */
    protected void shutdown()
    {
        shutdown(true);
    }

    /**
     * As shutdown(), then exits only when p_callExit is true (false from the shutdown hook).
     */
    protected void shutdown(boolean p_callExit)
    {
        LOG.log(Level.INFO, "Shutting down server");

        // The status and update managers are stopped first, so nothing more goes out through the
        // socket manager while the datasources go down.
        if (m_statusMgr != null)
        {
            m_statusMgr.stop();
        }
        if (m_updateMgr != null)
        {
            m_updateMgr.stop();
        }

        Connection cn = null;
        PreparedStatement stmt = null;
        try
        {
            // A null m_dbPlugins means startup never reached initialiseFromDB. This return still
            // runs the finally block, which closes any pool, but it skips the System.exit call at
            // the end.
            if (m_dbPlugins == null)
            {
                return;
            }

            // shut down all the import threads for all rule instances
            m_dbPlugins.shutdownAllDatasources();

            // shutdown the plugins
            m_dbPlugins.shutdownPlugins();

            if (m_dbConnPool == null)
            {
                // Same as the return above: the finally block still runs and the exit is skipped.
                return;
            }

            // get a connection from the DB pool
            cn = m_dbConnPool.getConnection();

            if(cn == null)
            {
                throw new SQLException("Time-out occurred when obtaining connection - all connections are busy");
            }

            // delete from running_instance
            stmt = cn.prepareStatement("delete from running_instance");
            // With the row removed, the next start finds no entry and skips the ping.
            stmt.execute();
        }
        catch(ClassNotFoundException e)
        {
            LOG.log(Level.WARNING, "Error during shutdown", e);
        }
        catch (SQLException e)
        {
            LOG.log(Level.WARNING, "Failed to execute sql query", e);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Failed to shutdown all datasources", e);
        }
        finally
        {
            if(cn != null)
            {
                // return the connection to the pool
                m_dbConnPool.releaseConnection(cn);
            }

            if(stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch(Exception e)
                {
                }
            }

            // The pool is closed only after the connection above is back in it.
            if (m_dbConnPool != null)
            {
                // shutdown the pool
                m_dbConnPool.close();
            }

            // we should be just about shutdown!
            LOG.log(Level.INFO, "Shutdown completed");
        }

        if (p_callExit)
        {
            // Status 1 is used for every exit from here, whatever the cause.
            System.exit(1);
        }
    }

	/**
     * Sets up the DB drivers.
     */
    protected void setUpDBDrivers()
    {
        for (DriverTemplate drv : DriverTemplate.getTemplates()) {
			// Each known template is stored under its lower-cased DB type, matching the lookups in
			// checkConfigParams and createDBConnections.
			m_driverList.put(drv.getDBType().toLowerCase(), drv);
		}
    }

    /**
     * Check the command line parameters.
     */
    protected void processCmdLine(String[] args)
    throws InvalidConfigProperty, InvalidCommandLineValue
    {
        // Default config file name, used when no -c option is given. FileInputStream resolves it
        // against the working directory.
        m_configFile = "GHViewerServer.cfg";

        // pick standard config file
        for (int i = 0; i < args.length; i++)
        {
            // Options match regardless of case. -help prints usage and exits with status 1 before
            // any config is read, and unrecognised arguments are ignored.
            if (args[i].equalsIgnoreCase("-help"))
            {
                // output usage info
                System.out.println("\n---------------------------------------------------------------");
                System.out.println("Usage: GHViewerServer [-help] [-c < file>]\n");
                System.out.println(" -help  - the usage information");
                System.out.println(" -c     - the config file to use (default 'GHViewerServer.cfg')");
                System.out.println("---------------------------------------------------------------\n");

                // get the hell outa here!!!
                System.exit(1);
            }
            else if (args[i].equalsIgnoreCase("-c"))
            {
                // -c consumes the following argument as the config path, and the loop then steps
                // past it.
                m_configFile = args[++i];
            }
        }
    }

    /**
     * Used to read the config information.
     */
    protected void loadConfigFile(String configFile)
    throws InvalidConfigProperty
    {
        InputStream is = null;

        try
        {
            // read the config file
            is = new FileInputStream(configFile);
            m_config = new Properties();
            // Any read failure, including a missing file, is reported as InvalidConfigProperty and
            // stops startup.
            m_config.load(is);
        }
        catch(Exception e)
        {
            throw new InvalidConfigProperty("Failed to read config file " + configFile + " - " + e.getMessage());
        }

        try
        {
            // set up the logging based on config
            if (m_config.getProperty(".level") != null)
            {
                is = new FileInputStream(configFile);
                // The .level key means the same file also holds java.util.logging settings, so it
                // is opened again and passed whole to the log manager. The logger is fetched again
                // afterwards so that LOG reflects the new configuration.
                LOG_MANAGER.readConfiguration(is);
                LOG = Logger.getLogger("ghviewer.server");
            }
            else
            {
                LOG = Logger.getLogger("ghviewer.server");
                LOG.log(Level.WARNING, "No logging properties defined in config - system standard default settings");
            }
        }
        catch(Exception e)
        {
            throw new InvalidConfigProperty("Failed to read logging config from file " + configFile + " - " + e.getMessage());
        }
    }

    /**
     * Create the relevant DB connection objects.
     * @throws InvalidConfigProperty
     * @throws GHException 
     */
    protected void createDBConnections()
    throws InvalidConfigProperty, GHException
    {
        // create the connection objects
        DriverTemplate drv = m_driverList.get(m_dbDriverType.toLowerCase());
        // drv is never null here, because checkConfigParams adds a template for any unknown type
        // before calling this.
        DbConnectionFactory dbFactory = new DbConnectionFactory();
        DbConnectionParameters dbConn = new DbConnectionParameters( drv.getDriverClass(), m_dbConnString, m_username, m_password);

        Connection conn;
        // create the pool of connections
        try
        {
            // The pool size is passed as text, together with the template's driver class and the
            // same URL and credentials.
            final DbConnectionPoolParameters dbPoolParams = new DbConnectionPoolParameters(dbConn.getDriverClass(), m_dbConnString,
                                                                                           m_username, m_password,
                                                                        String.valueOf(m_dbConnPoolSize));

            m_dbConnPool = new ViewerDbConnectionPool(dbPoolParams, dbFactory, "default");
            m_dbConnPool.addConnectionInitialiser(new ServerConnInit());

            // check if a connection can be retrieved from the pool
            conn = m_dbConnPool.getConnection();

            // One connection is taken and returned at once to prove the settings work, so bad
            // credentials fail during startup rather than later.
            if(conn == null)
            {
                throw new SQLException("Time-out occurred when obtaining connection - all connections are busy");
            }

            m_dbConnPool.releaseConnection(conn);
            LOG.log(Level.INFO, "Successfully connected to database: " + drv + " - " + m_dbConnString + "/" + m_username);
        }
        catch (ClassNotFoundException e)
        {
            // A driver class missing from the classpath and a failed connection both surface as
            // InvalidConfigProperty, which ends startup.
            throw new InvalidConfigProperty("The specified database driver class could not be loaded: " +
                                            drv.toString() + " - ensure the relevant JAR files are in the classpath");
        }
        catch(SQLException e)
        {
            throw new InvalidConfigProperty("Failed to open the database connection using specified connection string " +
                                            "- " + e.getMessage());
        }
    }

    /**
     * Responsible for creating all the relevant DB objects nedded by the system.
     * @throws SQLError
     * @throws GeneralApplicationError
     * @throws InvalidConfigProperty
     */
    protected void initialiseFromDB()
    throws SQLError, GeneralApplicationError, SQLException, InvalidConfigProperty
    {
        LOG.log(Level.FINE, "Starting DB initialisation");

        // set up plugin information
        if (m_dbPlugins == null || !m_dbPlugins.dbPluginsLoaded())
        {
            // The first call builds the plugin details from the database. Later calls, such as
            // from RESTART, reload into the existing object. This server is passed along, and it
            // implements DatasourceEventListener.
            m_dbPlugins = new DBPluginInstancesDetails();
            m_dbPlugins.initialiseFromDB(m_dbConnPool, this);
        }
        else
        {
            m_dbPlugins.reinitialiseFromDB(m_dbConnPool, this);
        }

        // sort out any DB upgrades if necessary
        m_dbMgr = DBSchemaMgr.createInstance(m_dbConnPool);

        // initialise the cided key / column details for the data tables
        Datasource ds;
        // Each datasource's data tables are synchronised before its keys are loaded. This runs on
        // every restart as well as at startup.
        for(Iterator it = m_dbPlugins.getDatasources().iterator(); it.hasNext();)
        {
            ds = (Datasource) it.next();

            // synch the datasource data tables with the DB
            m_dbMgr.synchDBDataTables(ds, false);

            // store the CIDed keys and columns
            m_dbMgr.loadKeysFromDB(ds);
        }

        LOG.log(Level.FINE, "Completed DB initialisation");
    }

    /**
     * Log the GHViewer server startup banner.
     */
    protected void outputStartupBanner()
    {
        String msg = "\n==============================================================\n" +
                     "GHViewer server\n" +
                     "(c) 1996-2006 Example Software Ltd\n" +
                     "All Rights Reserved\n" +
                     "Product Number: GHC00200B\n" +
                     "Version " + VERSION + "\n" +
                     "==============================================================";

        // Logged at INFO, so the banner appears only when the configured level allows it. VERSION
        // is the only variable part.
        LOG.log(Level.INFO, msg);
    }

	/**
     * Executable entry point.
     */
    public static void main(String[] args)
    {
        try
        {
            new GHViewerServer(args);
            // Set only after the constructor has finished without throwing.
            ServerLogManager.s_resetByServerHook = true;
        }
        catch (Exception e)
        {
            // a started server keeps its hook, so that CTRL-C shuts it down
            Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
            if (LOG != null)
            {
                LOG.log(Level.SEVERE, "Application error detected", e);
            }
            else
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Event received from the datasource.
     */
    @Override
    public void onDatasourceData(final DatasourceDataEvent dataEvent)
    {
        try
        {
            // Each data event is persisted through DBSchemaMgr, which also receives the update
            // manager.
            m_dbMgr.persistToDB(dataEvent, null, m_updateMgr);
        }
        catch (SQLException e)
        {
            // The DB_RECONNECT_ABORTED SQL state ends the whole server. shutdown() finishes with
            // System.exit because m_dbPlugins is set by now, so the log line below runs only for
            // other SQL errors.
            if ("DB_RECONNECT_ABORTED".equals(e.getSQLState()))
            {
                shutdown();
            }
            LOG.log(Level.SEVERE, "Failed to insert datasource message in DB: " + dataEvent.getData(), e);
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Failed to insert datasource message in DB: " + dataEvent.getData(), e);
        }
    }

    /**
     * Event received from the datasource.
     */
    @Override
    public void onDatasourceError(final DatasourceErrorEvent errorEvent)
    {
        // Datasource errors are only logged; nothing is stored.
        LOG.log(Level.SEVERE, "Received error from datasource: " + errorEvent.getSource() + " msg: " + errorEvent.getErrorMessage());
    }

    /**
     * Event received from the datasource.
     */
    @Override
    public void onDatasourceAlert(final DatasourceAlertEvent alertEvent)
    {
        // Unlike errors, alerts are also written to the database after being logged.
        LOG.log(Level.WARNING, "Received alert from datasource: " + alertEvent.getSource() + " msg: " + alertEvent.getAlertMessage());

        // log the alert in the DB
        m_dbMgr.insertAlert(alertEvent);

    }

    @Override
    public void onNewCmd(ServerCMDEvent cmdEvent)
    {
        // Events without a command are dropped without a reply.
        if(cmdEvent == null || cmdEvent.getCMD() == null)
        {
            return;
        }

        try
        {
            // Commands are matched exactly, including case. RESTART sets no reply, and unknown
            // commands are ignored with no reply.
            if (cmdEvent.getCMD().equals("RESTART"))
            {
                X_processRestartCmd();
            }
            else if (cmdEvent.getCMD().equals("CURR_TIME"))
            {
                cmdEvent.setReplyMessage(X_processCurrentTimeCmd());
            }
            else if (cmdEvent.getCMD().equals("DB_CONN_STR"))
            {
                // This reply is what pingServerInstance in another starting instance compares with
                // its own string.
                cmdEvent.setReplyMessage(X_processDBConnectionStringCmd());
            }
        }
        catch (Exception e)
        {
            // Failures, including a failed RESTART, are logged and not passed back to the caller.
            LOG.log(Level.SEVERE, "Failed to process cmd: " + cmdEvent, e);
        }
    }

    /**
     * Repeats the tail of the constructor. Datasources go down before plugins; initialiseFromDB
     * reloads the existing plugin details and rebuilds the schema manager; then plugins start
     * before datasources. The running_instance row and the pool are left untouched.
     */
    private void X_processRestartCmd() throws Exception
    {
        // shutdown all the datasources and the plugins
        m_dbPlugins.shutdownAllDatasources();
        m_dbPlugins.shutdownPlugins();

        // re-initialise
        initialiseFromDB();
        m_dbPlugins.startPlugins();

        // start all the datasources
        try
        {
            m_dbPlugins.startAllDatasources();
        }
        catch(Exception e)
        {
            throw new GeneralApplicationError("Failed to start all the datasources", e);
        }
    }

    private String X_processCurrentTimeCmd()
    {
        // Formatted by Date.toString in the JVM's default time zone.
        return new Date().toString();
    }

    private String X_processDBConnectionStringCmd()
    {
        // Built from the live pool's parameters: for example, URL U and user viewer give
        // 'U/viewer'. Two servers using the same URL and the same user therefore count as the same
        // database in pingServerInstance.
        DbConnectionPoolParameters params = m_dbConnPool.getParameters();

        String connStr = params.getURL() + "/" + params.getUser();

        return connStr;
    }

    public void onClear(int errorCode) 
    {
        LOG.log(Level.INFO, "DbPreparedStatementProxyError error has cleared");
        // Switches the shared status back to online, as the end of the constructor does.
        m_currentStatus.setCode(ServerStatusItem.STATUS_EVENT_ONLINE);
    }

    public void onError(int errorCode) 
    {
        LOG.log(Level.SEVERE, "DbPreparedStatementProxyError encountered, code: " + errorCode);
        // Marks the shared status as DB-lost; errorCode only goes into the log.
        m_currentStatus.setCode(ServerStatusItem.STATUS_EVENT_DB_LOST);
    }


}
