/*
 * Runs a set of probe datasources in one process, configured from command-line flags, a properties
 * file and an XML probe definition read from a file or a URL. The constructor does all startup in
 * a fixed order: shutdown hook, arguments, properties and logging, banner, controller
 * communications unless stand-alone, then the XML (instance id, database pool, the matching
 * probeContainer entry), and finally starting the datasources and opening the data gate.
 * Datasources call back into onDatasourceData, which persists an event through the schema manager
 * only while the volatile persistence flag is on, and into the error and alert callbacks, which
 * log and forward messages to the application manager. The controller drives the gate and shutdown
 * through resumeApplication, stopApplication and failedToSendEvent, and m_initSyncObj coordinates
 * an event failure that arrives while initialisation is still running.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.appfactory.Application;
import com.talnoro.appfactory.ApplicationManager;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceAlertEvent;
import com.talnoro.ghviewer.DatasourceDataEvent;
import com.talnoro.ghviewer.DatasourceErrorEvent;
import com.talnoro.ghviewer.DatasourceEventListener;
import com.talnoro.ghviewer.FatalDatasourceException;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.InvalidCommandLineValue;
import com.talnoro.ghviewer.exception.InvalidConfigProperty;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.utils.StringUtils;
import com.talnoro.utils.password.InvalidPasswordException;
import com.talnoro.utils.password.Password;
import com.talnoro.utils.password.UnknownAlgorithmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Main class for probe container - provides a container that can run
 * multiple probes running from a configuration that is written in XML
 *
 */

public class GHProbeContainer implements DatasourceEventListener, Application {
    /**
     * Logger named after the runtime class, created during field initialisation so it is ready
     * before the first startup step runs.
     */
    public final Logger LOG = Logger.getLogger(getClass().getName());

    // Map of allowable options - order is used when displaying as command line usage
    private static final Map<String, OptionDiscription> options;

    /**
     * Pairs the placeholder shown in the one-line usage (null when the flag takes no value) with
     * the longer text printed in the option details.
     */
    private static class OptionDiscription {
        final String overviewText;
        final String detailText;

        public OptionDiscription(String overviewText, String detailText) {
            this.overviewText = overviewText;
            this.detailText = detailText;
        }
    }

    static {
    	// Insertion order is kept, so both usage outputs list the options in exactly the order
    	// they are put here.
    	Map<String, OptionDiscription> temp = new LinkedHashMap<>();

    	// help and s have a null overview, so the usage line shows them as bare flags such as
    	// [-help] with no value placeholder.
    	temp.put("help", new OptionDiscription(null, GHMessages.GHProbeContainer_OptionHelpDetails));
        temp.put("c", new OptionDiscription(GHMessages.GHProbeContainer_optionCOverview, GHMessages.GHProbeContainer_optionCDetails));
        temp.put("f", new OptionDiscription(GHMessages.GHProbeContainer_OptionFOverview, GHMessages.GHProbeContainer_OptionFDetails));
        temp.put("u", new OptionDiscription(GHMessages.GHProbeContainer_OptionUOverview, GHMessages.GHProbeContainer_OptionUDetails));
        temp.put("i", new OptionDiscription(GHMessages.GHProbeContainer_OptionIOverview, GHMessages.GHProbeContainer_OptionIDetails));
        temp.put("m", new OptionDiscription(GHMessages.GHProbeContainer_OptionMOverview, GHMessages.GHProbeContainer_OptionMDetails));
        temp.put("p", new OptionDiscription(GHMessages.GHProbeContainer_OptionPOverview, GHMessages.GHProbeContainer_OptionPDetails));
        temp.put("s", new OptionDiscription(null, GHMessages.GHProbeContainer_OptionSDetails));
        temp.put("httpPort", new OptionDiscription(GHMessages.GHProbeContainer_OptionHttpPortOverview, GHMessages.GHProbeContainer_OptionHttpPortDetails));
        temp.put("httpBindAddress", new OptionDiscription(GHMessages.GHProbeContainer_OptionHttpBindAddressOverview, GHMessages.GHProbeContainer_OptionHttpBindAddressDetails));

        // Published read-only, so the static option table cannot be altered after class
        // initialisation.
        options = Collections.unmodifiableMap(temp);
    }

    /**
     * Static because the static invoke method removes it in its finally block; it is set by
     * X_addShutdownHook and also removed by X_shutdown before System.exit.
     */
    private static Thread m_shutdownHook;  //Main execution shutdown hook

    private static final String VERSION = "1.0";  // program version

    /**
     * The mode stays NONE until -c (URL) or -f (file) is parsed; if both are given, whichever
     * comes last on the command line wins, because both write the same location field.
     */
    private static final int PROBE_CONFIG_MODE_NONE = 0;
    private static final int PROBE_CONFIG_MODE_FILE = 1;
    private static final int PROBE_CONFIG_MODE_URL = 2;

    /**
     * Mutable statics, overwritten by X_checkConfigParams when the properties file names other
     * plug-in directories.
     */
    public static String PROBE_PLUGINS_DIR = "probes";
    public static  String A3_PLUGINS_DIR = "a3plugins";

    private DBSchemaMgr m_dbMgr;   // database handling

    private ConfigProbeInstancesDetails m_probeInstances = null;  // probe instance details loaded from configuration

    // database specific attribute
    IViewerDbConnectionPool m_connectionPool;


    private String m_probeConfigLocation;         // URL or file that contains the definitions of probes to run
    private int m_probeConfigMode = PROBE_CONFIG_MODE_NONE;

    /**
     * Read from the root id attribute of the XML; a missing id and an explicit -1 are both
     * rejected.
     */
    private Long m_instanceId;                        // test instance ID for data to be saved against

    private String m_probeContainerURL;           // URL that identifies the probe container configuration to use
    /**
     * Relative to the working directory; the -i flag replaces it before X_loadConfigFile reads it.
     */
    private String m_containerConfigFile = "./config/Probe.config";            // file containing the config for this container

    private Properties m_containerConfig;

    private boolean m_standAloneMode = false;  // indicates if running in stand-alone mode, without communication
                                               // with a controller
    private volatile boolean m_dataPersistanceON = false;  // flag that indicates if incoming data should be persisted
                                                  // when data not persisted, the data is simply discarded
    private String m_masterControllerURL = null;  // URL of the master controller
    /**
     * -1 means no -p flag was given; X_processCmdLine requires a value of 0 or more unless -s
     * selects stand-alone mode.
     */
    private int m_processID = -1;
    /**
     * Lock shared by failedToSendEvent, which the application manager calls, and
     * X_checkEventError, which ends initialisation; it guards m_isInitialising and
     * m_applicationEventError.
     */
    private final Object m_initSyncObj = new Object();
    private boolean m_isInitialising = true;  // flag which indicates initialising
    private boolean m_applicationEventError = false; // flag set when error occurs when communicating with controller
    private ApplicationManager m_appManager = null;

    /**
     * Port 0 and a null bind address are passed unchanged to ApplicationManager when -httpPort and
     * -httpBindAddress are not given.
     */
    private int m_httpPort = 0;
    private String m_httpBindAddress = null;
    private IUpdateNotificationMgr m_updateMgr;

    /**
     * Constructor
     * @param args - command line parameters
     * @throws Throwable
     */
    public GHProbeContainer(String[] args) throws Throwable {
        // Order matters: the hook goes first so CTRL-C during startup still shuts down; arguments
        // come before the config file because -i chooses that file; logging is configured before
        // the banner; and controller comms open before X_initialise so startup failures reach the
        // controller through X_reportError. Datasources start only after the pool and schema
        // manager exist.
        try {
            X_addShutdownHook();
            X_processCmdLine(args);
            X_loadConfigFile();
            X_outputStartupBanner();
            X_startControllerComms();
            X_initialise();
            X_startProbes();
            X_checkEventError();
        } catch (Error e) {
            // Each failure type is logged, sent to the controller if one is connected, and
            // followed by a shutdown that calls System.exit.
            String msg = "Probes failed to start -  "+ e.getMessage();
            X_reportError(msg,e);
            X_shutdown(true);
            throw e;
         } catch (RuntimeException e) {
             String msg = "Probes failed to start -  "+ e.getMessage();
             X_reportError(msg,e);
             X_shutdown(true);
             throw e;
         } catch (Throwable e) {
             String msg = "Probes failed to start -  "+ e.getMessage();
             X_reportError(msg,e);
             X_shutdown(true);
             throw e;
         }
    }

    /**
     * Runs under the lock, so a failedToSendEvent racing with the end of startup either sets the
     * flag before this check or finds m_isInitialising false and shuts down by itself.
     */
    private void X_checkEventError() {
        synchronized (m_initSyncObj) {
            // we have completed initialisation, so don't accept any more event error
            if (m_applicationEventError) {
                LOG.log(Level.INFO,"Application event error was logged during initialisation");
                X_shutdown(true);
            }

            LOG.log(Level.INFO,"Completed initialisation - all probes running...");
            // From here on, a failedToSendEvent call shuts down immediately instead of only
            // setting the flag.
            m_isInitialising = false;
            if (!m_standAloneMode) {
               LOG.log(Level.INFO,"Notifying controller of suspend state");
               // In controlled mode the gate is still closed at this point; the controller is told
               // execution is suspended and must call resumeApplication before data is persisted.
               m_appManager.notifyExecutionSuspended();
            }
        }
    }

    /**
     * In stand-alone mode no manager is created, so m_appManager stays null and the report methods
     * only log.
     */
    private void X_startControllerComms() throws IOException, URISyntaxException {
        if (!m_standAloneMode) {

           LOG.log(Level.INFO, "Opening communications with master controller");


           // The container passes itself as the Application, which is how the manager reaches
           // resumeApplication, stopApplication and failedToSendEvent.
           m_appManager = new ApplicationManager(m_processID,this,m_httpPort, m_httpBindAddress, m_masterControllerURL);
           m_appManager.start();
        }
    }


    /**
     * The null check matters because shutdown can run from a startup failure before comms were
     * ever opened.
     */
    private void X_stopControllerComms() {
        if (!m_standAloneMode && m_appManager != null) {
            LOG.log(Level.INFO, "Closing communications with master controller");
            try {
                m_appManager.stop();
            } catch (Throwable ex) {
                // Errors are only logged so that the rest of the shutdown sequence still runs.
                LOG.log(Level.SEVERE,"Failed to stop application manager due to error: "+ex.getMessage());
            }
        }
    }

    /**
     * Initialise all details from the configurations
     * @throws Exception
     */
    private void X_initialise() throws Exception {

        // Guards against reading configuration when neither -c nor -f set a mode.
        if (m_probeConfigMode == PROBE_CONFIG_MODE_NONE) {
            final String msg = "Failed to initialise probe configuration as probe configuration mode is undefined";
            LOG.log(Level.SEVERE,msg);
            throw new Exception(msg);
        }

        LOG.log(Level.INFO,"Probe configuration mode - "+(m_probeConfigMode == PROBE_CONFIG_MODE_FILE ? "from file: " : "from URL: ")+m_probeConfigLocation);

        SimpleXMLConfig configRoot = new SimpleXMLConfig();

        // URL mode opens the stream itself and closes it in finally; errors from close are ignored
        // so they cannot hide a load failure.
        if (m_probeConfigMode == PROBE_CONFIG_MODE_URL) {
            InputStream is = null;
            try {
                URL url = new URL(m_probeConfigLocation);
                is = url.openStream();
                configRoot.load(is);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException ex) { }
                }
            }
        } else {
            configRoot.loadFromFile(m_probeConfigLocation);
        }

        // The instance id is checked first, and the pool must exist before X_initialiseFromConfig
        // creates the schema manager from it. getChild may yield null, which each callee turns
        // into a ConfigException.
        X_initialiseTestInstance(configRoot);
        X_initialiseDatabasePool(configRoot.getChild("database"));
        X_initialiseFromConfig(configRoot.getChild("probeContainers"));
    }

    /**
     * Starts all the probes and then opens the data gate
     * @throws FatalDatasourceException
     */
    private void X_startProbes()throws FatalDatasourceException  {
        // The gate opens right away only in stand-alone mode; with a controller it stays closed
        // until resumeApplication.
        m_probeInstances.startAllDatasources();
        X_openDataGate(m_standAloneMode);
   }

    /**
     * Opens or closes the data gate. Incoming datasource data events are only
     * persisted is the gate is set to open
     * @param p_gateOpen - set true to open the gate or false to close
     */
    private void X_openDataGate(boolean p_gateOpen) {
        // The field is volatile, so the new value is visible to datasource threads that read it in
        // onDatasourceData.
        m_dataPersistanceON = p_gateOpen;
        LOG.log(Level.INFO,"Data persistance currently set to: "+(m_dataPersistanceON ? "ON":"OFF"));
    }

    /**
     * Initialises the database connection
     * @param p_config
     * @throws ConfigException
     * @throws SQLException
     */
    private void X_initialiseDatabasePool(Config p_config) throws Exception {
        // Null when the XML has no database element.
        if (p_config == null) {
            throw new ConfigException("Failed to initialise database connection as configuration settings are not defined");
        }

        String driver = p_config.getString("driverClass", null);
        String url = p_config.getString("url",null);
        String maxConnection = p_config.getString("maxConnections","5");
        String username = p_config.getString("user",null);
        String password = p_config.getString("password",null);

        if (driver == null) {
            throw new ConfigException("Failed to initialise database connection as configuration setting 'driverClass' is not defined are not defined");
        }

        if (url == null) {
            throw new ConfigException("Failed to initialise database connection as configuration setting 'url' is not defined are not defined");
        }

        if (maxConnection == null) {
            throw new ConfigException("Failed to initialise database connection as configuration setting 'maxConnections' is not defined are not defined");
        }


         if (username == null) {
            throw new ConfigException("Failed to initialise database connection as configuration setting 'user' is not defined are not defined");
        }

        if (password == null) {
            throw new ConfigException("Failed to initialise database connection as configuration setting 'password' is not defined are not defined");
        }


        // The configured text is first treated as an encrypted password; if either exception says
        // it is not one, it is used as plain text and only a warning is logged.
        Password encyptedPwd = null;
        try {
            encyptedPwd = new Password(password);
        } catch (UnknownAlgorithmException e) {
            LOG.log(Level.WARNING,"Database password is not encypted");
        } catch (InvalidPasswordException e) {
            LOG.log(Level.WARNING,"Database password is not encypted");
        }
        if (encyptedPwd == null) {
            encyptedPwd = new Password();
            encyptedPwd.setPassword(password);
        }

        // The pool is built from the driver, url, user and password read above.
        DbConnectionPoolParameters params = new DbConnectionPoolParameters(driver,url,username,encyptedPwd,null,"1");
        m_connectionPool = new ViewerDbConnectionPool(params, new DbConnectionFactory(), false);
        m_connectionPool.addConnectionInitialiser(new ServerConnInit());

        // A connection is taken and released straight away to prove the database is reachable at
        // startup; null means the pool timed out.
        Connection conn  = m_connectionPool.getConnection();
        if (conn == null) {
            throw new SQLException("Time-out occurred when obtaining connection - all connections are busy");
        }
        m_connectionPool.releaseConnection(conn);

        // Defaults of 100 and 15000 apply when the properties are absent; a configured value below
        // 50 or 5000 makes getIntegerProperty throw InvalidConfigProperty and startup fails.
        int countThreshold = 100;
        int timeThreshold = 15000;
        countThreshold = getIntegerProperty("server.eventmgr.threshold.count", countThreshold, 50);
        timeThreshold = getIntegerProperty("server.eventmgr.threshold.time", timeThreshold, 5000);

        // This manager is handed to persistToDB with every event and stopped during shutdown.
        m_updateMgr = new DefaultUpdateNotificationMgr(countThreshold, timeThreshold);
        m_updateMgr.addNotificationAction(new ConnectionUpdateAction(m_connectionPool));

        LOG.log(Level.INFO,"Successfully connected to database: "+driver+" - "+url+"/"+username);
    }



    /**
     * Initialises details of the test instance. All reference data will be assigned
     * to this instance ID
     * @param p_config
     * @throws ConfigException
     */
    private void X_initialiseTestInstance(Config p_config) throws ConfigException {

        if (p_config == null) {
            throw new ConfigException("Failed to retrieve probe configuration definitions - root configuration is undefined");
        }

        // The default of -1 makes a missing id indistinguishable from an explicit -1; both end in
        // the exception below.
        m_instanceId = p_config.getLong("id", -1L);
        if (m_instanceId.longValue() == -1) {
            throw new ConfigException("Failed to retrieve reference instance ID from configuration");
        }
    }

    /**
     *
     * @param p_config ProbeContainer configuration information
     * @throws ConfigException
     * @throws SQLError
     * @throws GeneralApplicationError
     * @throws FatalDatasourceException
     */
    private void X_initialiseFromConfig(final Config p_config) throws ConfigException,
                            SQLError, GeneralApplicationError, FatalDatasourceException {
        LOG.log(Level.INFO , "Searching for probe container configuration for URL: "+m_probeContainerURL+"...");

        if (p_config == null)
        {
            throw new ConfigException("The probe definition configuration does not contain probe container definitionsprobeContainers");
        }
        else
        {
            // Loop through probe container configurations to look for the container that matches the URL provided on
            // the command line.
            Config containerCfg = null;
            for (Iterator containerCfgIter = p_config.getChildrenCalled("probeContainer").iterator(); containerCfgIter.hasNext(); )
            {
                Config cont = (Config) containerCfgIter.next();
                String containerURL = cont.getString("url","");

                if (!m_probeContainerURL.equalsIgnoreCase(containerURL)) continue;

                containerCfg = cont;
                break;
            }

            // if the container configuration hasn't been found, throw a config exception
            if (null == containerCfg)
            {
                throw new ConfigException("Failed to locate configuration for container URL: " + m_probeContainerURL);
            }
            else // container configuration has been found so initialise from this config
            {
                LOG.log(Level.INFO ,"Probe container configuration located" + m_probeContainerURL);
                X_initialiseProbes(containerCfg);
            }
        }
    }

    private void X_initialiseProbes(Config p_config) throws SQLError, GeneralApplicationError, FatalDatasourceException {
        LOG.log(Level.INFO ,"Starting probe container initialisation...");

        LOG.log(Level.INFO, "Creating database schema manager...");
        // The schema manager wraps the pool created in X_initialiseDatabasePool and must exist
        // before the probe instances are built.
        m_dbMgr = DBSchemaMgr.createInstance(m_connectionPool);
        int retryInterval = 15; // 15 secs
        int retryCount = 0 ; // no retries
        try {
            // Minimums are 5 seconds and 0 retries. If one property is invalid, the warning is
            // logged and any value not yet assigned keeps its default; for example, a valid time
            // of 30 with a bad max gives 30 and 0.
            retryInterval = getIntegerProperty("db.connection.retry.time",15,5);
            retryCount = getIntegerProperty("db.connection.retry.max",0);
        } catch (InvalidConfigProperty e) {
            LOG.log(Level.WARNING, "Failed to retrieve property settings for: db.connection.retry.time, db.connection.retry.max using default values - "+e.getMessage());
        }

        LOG.log(Level.INFO, "Setting database reconnection interval: "+retryInterval+" seconds, "+"maximum reconnection attempts: "+retryCount);

        LOG.log(Level.INFO, "Completed - Creating database schema manager");

        LOG.log(Level.INFO, "Creating probe instances...");
        // Probe instances are built from the matched container config; the container passes the
        // schema manager and itself.
        m_probeInstances = new ConfigProbeInstancesDetails(m_dbMgr, p_config,this);
        LOG.log(Level.INFO, "Completed - Creating probe instances");

        LOG.log(Level.INFO, "Synchronising and loading keys for probe database tables...");
        // Only schema-managed datasources get their tables synchronised and keys loaded before
        // they start.
        for (Datasource ds : m_probeInstances.getDatasources() ) {
            if (ds.isSchemaManaged()) {
                m_dbMgr.synchDBDataTables(ds,true);
                m_dbMgr.loadKeysFromDB(ds);
            }
        }
        LOG.log(Level.INFO, "Completed - Synchronising and loading keys for probe database tables");

        LOG.log(Level.INFO ,"Completed - Probe container initialisation");
    }

    /**
     * Registers the shutdown hook for CTRL-C signals
     */
    private void X_addShutdownHook() {
        // The hook calls X_shutdown(false) because calling System.exit or removing a hook from
        // inside a running shutdown hook is not allowed: exit would block and removal throws
        // IllegalStateException.
        Runtime.getRuntime().addShutdownHook(
                m_shutdownHook = new Thread() {
                @Override
                public void run() {
                    String msg = "Shutdown requested via CTRL-C signal - initiating shutdown sequence";
                    if (LOG != null) {
                        LOG.log(Level.INFO,msg);
                    } else {
                        System.out.println(msg);
                    }

                    X_shutdown(false);
                }
        });
    }


    /**
     * Check if the configured plug-in directories exist and are populated
     * @throws InvalidConfigProperty
     */
    @Deprecated
    protected void X_checkConfigParams() throws InvalidConfigProperty {
        // Properties override the static plug-in directories. A missing directory is an error; an
        // empty A3 directory only gets a warning, but an empty probe directory is an error.
        String path = m_containerConfig.getProperty("path.plugins.a3");
        if (path != null) {
            A3_PLUGINS_DIR = path;
        }

        path = m_containerConfig.getProperty("path.plugins.viewer");
        if (path != null) {
            PROBE_PLUGINS_DIR = path;
        }

        File f = new File(A3_PLUGINS_DIR);
        if (!f.exists()) {
            throw new InvalidConfigProperty("The A3 plug-ins directory specified does not exist - "+ A3_PLUGINS_DIR);
        }
        if (f.list().length == 0) {
            LOG.log(Level.WARNING,"The A3 plug-ins directory specified is empty - "+ A3_PLUGINS_DIR);
        }

        f = new File(PROBE_PLUGINS_DIR);
        if (!f.exists()) {
            throw new InvalidConfigProperty("The probe plug-ins directory specified does not exist - "+PROBE_PLUGINS_DIR);
        }
        if (f.list().length == 0) {
            throw new InvalidConfigProperty("The probe plug-ins directory specified is empty - "+PROBE_PLUGINS_DIR);
        }

    }

    /**
     * An absent property returns the default without checking it against minValue. A non-numeric
     * value or one below the minimum becomes InvalidConfigProperty; for example "3" with minimum 5
     * throws, while a missing property with default 15 returns 15.
     */
    protected int getIntegerProperty(String property, int defaultValue, int minValue) throws InvalidConfigProperty {
        try {
            String str = m_containerConfig.getProperty(property);
            if (str == null) return defaultValue;
            int tmp = Integer.parseInt(str);
            if (tmp < minValue) {
                throw new NumberFormatException();
            }
            return tmp;
        } catch (NumberFormatException e) {
            throw new InvalidConfigProperty("Integer value must >= "+minValue+" for '"+property+"'!");
        }
    }

    /**
     * A minimum of 0 means only negative or non-numeric values are rejected.
     */
    protected int getIntegerProperty(String property, int defaultValue) throws InvalidConfigProperty {
        return getIntegerProperty(property, defaultValue, 0);
    }



    /**
     * Initiate program shutdown
     */
    private void X_shutdown(boolean p_call_exit) {
        if (LOG != null) LOG.log(Level.INFO,"Shutting down server");

        // The finally block ensures controller comms stop and the exit happens even if datasource
        // shutdown throws.
        try {
            X_shutdownAllDataSources();
        } finally {
            X_stopControllerComms();
            if (LOG != null) LOG.log(Level.INFO,"Shutdown completed");
            if (p_call_exit) {
                // The hook is removed first so the exit does not run X_shutdown a second time
                // through it.
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
                System.exit(0);
            }
        }
    }

    /**
     * Shutdown all datasources
     */
    private void X_shutdownAllDataSources() {

        try {
            // The gate is closed first, so events arriving while datasources stop are discarded
            // instead of written to a pool that is about to close.
            X_openDataGate(false); // turn off datagate so don't persist data to DB
            X_stopUpdateNotification();
            if (m_probeInstances != null) m_probeInstances.shutdownAllDatasources();
        } catch (Throwable t) {
            if (LOG != null) LOG.log(Level.WARNING,"Failed to shutdown all datasources - "+t.getMessage(),t);
        } finally {
            try {
                // The pool is closed in finally, so it is released even when stopping the
                // datasources fails.
                if (m_connectionPool != null) m_connectionPool.close();
            } catch (Throwable t) {
                if (LOG != null) LOG.log(Level.WARNING,"error closing connection pool - "+t.getMessage(),t);
            }
        }
    }

    private void X_stopUpdateNotification() {
        // The field is read once into a local before the null check and the stop call.
        IUpdateNotificationMgr mgr = m_updateMgr;
        if (mgr != null) mgr.stop();
    }

   /**
    * Validate the command line arguments
    * @param args
    * @throws InvalidConfigProperty
    */
   private void X_processCmdLine(String[] args)
    throws InvalidConfigProperty, InvalidCommandLineValue {

        // Flags are case-insensitive except -httpPort and -httpBindAddress, which must match
        // exactly. Flags that take a value consume the next argument via ++i, and unknown
        // arguments are ignored. A non-numeric -p or -httpPort value throws NumberFormatException
        // out of the constructor.
        for (int i=0; i<args.length; i++) {
            if(args[i].equalsIgnoreCase("-help")) {
                X_showUsage();
            }
            else if(args[i].equalsIgnoreCase("-c")) {
                m_probeConfigLocation = args[++i];
                m_probeConfigMode = PROBE_CONFIG_MODE_URL;
            } else if(args[i].equalsIgnoreCase("-f")) {
                m_probeConfigLocation = args[++i];
                m_probeConfigMode = PROBE_CONFIG_MODE_FILE;
            } else if(args[i].equalsIgnoreCase("-u")) {
                m_probeContainerURL = args[++i];
            } else if(args[i].equalsIgnoreCase("-m")) {
                m_masterControllerURL = args[++i];
            } else if(args[i].equalsIgnoreCase("-p")) {
                m_processID = Integer.parseInt(args[++i]);
            } else if(args[i].equalsIgnoreCase("-s")) {
                m_standAloneMode = true;
            } else if(args[i].equalsIgnoreCase("-i")) {
                m_containerConfigFile = args[++i];
            } else if(args[i].equals("-httpPort")) {
                m_httpPort = Integer.parseInt(args[++i]);
            } else if(args[i].equals("-httpBindAddress")) {
                m_httpBindAddress = (args[++i]);
            }
        }

        //Test for missing values
        if (m_probeConfigLocation == null || m_probeConfigLocation.length() == 0) {
            // Each missing required value prints its message and then the usage, which exits with
            // status 1, so at most one such message appears.
            System.out.println(GHMessages.GHProbeContainer_reqUrlConfDef);
            X_showUsage();
        }

        if (m_probeContainerURL == null || m_probeContainerURL.length() == 0) {
            System.out.println(GHMessages.GHProbeContainer_reqUrlInsDef);
            X_showUsage();
        }

        // The master controller URL and process id are required only when not running stand-alone.
        if (!m_standAloneMode) {
            if (m_masterControllerURL == null || m_masterControllerURL.length() == 0) {
                System.out.println(GHMessages.GHProbeContainer_reqMaster);
                X_showUsage();
            }
            if (m_processID < 0) {
                System.out.println(GHMessages.GHProbeContainer_reqProcId);
                X_showUsage();
            }

        }

    }

	/**
	 * Always exits with status 1 after printing, including for -help, so callers never continue
	 * past it.
	 */
	private void X_showUsage() {
        System.out.println("\n---------------------------------------------------------------");

        showUsageTemplate();

        System.out.println();
        showOptionDetails();

        System.out.println("---------------------------------------------------------------\n");
        System.exit(1);
    }

    /**
     * Log information about the command line options to stdout.
     */
    private void showOptionDetails() {
        // The longest key, currently httpBindAddress at 15 characters, sets the padding so all
        // detail texts start in the same column.
        int longestKey = 0;
        for(String key : options.keySet()) {
            longestKey = Math.max(longestKey, key.length());
        }

        for(Map.Entry<String, OptionDiscription> option : options.entrySet()) {
            StringBuilder keyString = new StringBuilder(option.getKey());
            while(keyString.length() < longestKey) {
                keyString.append(' ');
            }
            // Each line is " -", the padded key, "- " and the text, so the text starts after
            // longestKey + 4 characters (19 now). Continuation lines from blockFormat at width 80
            // get the same indent, so wrapped text lines up.
            String detailText = MessageFormat.format(" -{0}- {1}", keyString.toString(), option.getValue().detailText);
            String indent = StringUtils.blankString(longestKey + 4);
            for(String line : StringUtils.blockFormat(detailText, 80, indent)) {
                System.out.println(line);
            }

        }
    }

    /**
     * Log the command line usage to stdout.
     */
	private void showUsageTemplate() {
        // Produces the usage message followed by entries such as [-help] [-c <text>], where only
        // options with an overview text get a placeholder.
        StringBuilder usageString = new StringBuilder(MessageFormat.format(GHMessages.GHProbeContainer_UsageMessage, "Probe"));

        for (Map.Entry<String, OptionDiscription> option : options.entrySet()) {
            usageString.append(" [-").append(option.getKey());

            if (option.getValue().overviewText != null) {
                usageString.append(MessageFormat.format(" <{0}>", option.getValue().overviewText));
            }

            usageString.append(']');
        }

        System.out.println(usageString.toString());
    }

    /**
     * Loads the container configuration properties, and the logging
     * configuration from the same file if it defines logging properties
     * @throws InvalidConfigProperty
     */
    private void X_loadConfigFile() throws InvalidConfigProperty {
        // Any failure to open or parse the properties file, including a missing file, is wrapped
        // in InvalidConfigProperty and stops startup.
        InputStream is = null;
        try {
            is = new FileInputStream(m_containerConfigFile);
            m_containerConfig = new Properties();
            m_containerConfig.load(is);
        } catch (Exception ex) {
            throw new InvalidConfigProperty("Failed to read config file: "+m_containerConfigFile+" - "+ex.getMessage(),ex);
        }

        try {
            //
            // Load JUL config
            //
            if ((m_containerConfig.getProperty(".level") != null)) {
                	is = new FileInputStream(m_containerConfigFile);
                    // The file is opened again because Properties.load consumed the first stream.
                    // Java logging is configured from the same file only when it defines the root
                    // .level key, and readConfiguration replaces the whole logging setup.
                    LogManager.getLogManager().readConfiguration(is);
            } else {
                // Without a .level key the JVM default logging configuration stays in effect.
                LOG.log(Level.WARNING,"No logging properties defined in config - system standard default settings");
            }
        }
        catch (Exception ex) {
            throw new InvalidConfigProperty("Failed to read logging config from file: "+m_containerConfigFile+
                    " - "+ex.getMessage(),ex);
        }
    }

    /**
     * Outputs the application banner
     */
    protected void X_outputStartupBanner() {
        // The banner is logged at INFO; the environment details below appear only if the logging
        // config enables FINEST.
        String msg = "\n==============================================================\n"+
                        "GH Probe container\n"+
                     "(c) Copyright Sample Vendor Ltd 2001, 2013.\n"+
                     "All Rights Reserved.\nVersion "+VERSION+"\n"+
                     "==============================================================";
        LOG.log(Level.INFO,msg);
        LOG.log(Level.FINEST,"Classpath: "+System.getProperty("java.class.path"));
        LOG.log(Level.FINEST,"User name: "+System.getProperty("user.name"));
        LOG.log(Level.FINEST,"User home directory: "+System.getProperty("user.home"));
        LOG.log(Level.FINEST,"Working directory: "+System.getProperty("user.dir"));
    }

    /**
     * Method invoked by a {@link Datasource} to inform
     * that the listener that new data has been received.
     *
     * @param p_dataEvent
     */
    @Override
    public void onDatasourceData( DatasourceDataEvent p_dataEvent ) {
        // Called from datasource threads; while the gate is closed, events are only logged at
        // FINEST and dropped.
        try {
            if (m_dataPersistanceON) {
                m_dbMgr.persistToDB(p_dataEvent,m_instanceId, m_updateMgr);
            } else {
                LOG.log(Level.FINEST,"Datasource data event discarded as persistance currently OFF - data: "+p_dataEvent.getData());
            }
        } catch (SQLException ex) {
            // The flag is checked again because shutdown may have closed the gate during the
            // insert; in that case the failure is only logged at FINEST.
            if (m_dataPersistanceON) {

                // A null SQL state or DB_RECONNECT_ABORTED is treated as fatal: it is reported and
                // the process exits. Any other state is logged at SEVERE, and that event is lost
                // while the container keeps running.
                if (ex.getSQLState() == null || ex.getSQLState().equals("DB_RECONNECT_ABORTED")) {
                    String msg = "Failed to insert datasource message in DB - "+p_dataEvent.getData();
                    X_reportError(msg,ex);
                    X_shutdown(true);

                }
                LOG.log(Level.SEVERE,"Failed to insert datasource message in DB: "+p_dataEvent.getData(), ex);
            } else {
                LOG.log(Level.FINEST,"Failed to insert datasource message in DB. Persistance changed to OFF during attempt - data: "+p_dataEvent.getData(), ex);
            }
        } catch (Exception ex) {
            // Other exceptions drop the event and are logged, and the container keeps running.
            LOG.log(Level.SEVERE,"Failed to insert datasource message in DB: "+p_dataEvent.getData(), ex);
        }
    }

    /**
     * Method invoked by a {@link Datasource} to inform
     * the listener that an error has occured.
     *
     * @param p_errorEvent
     */
    @Override
    public void onDatasourceError( DatasourceErrorEvent p_errorEvent ) {
        // The message names the probe by its plugin's friendly name and is sent to the controller
        // at error level.
        String msg = "Probe: " + p_errorEvent.getSource().getPlugin().getFriendlyName() + " - "+p_errorEvent.getErrorMessage();
        X_reportError(msg, null);
    }


    /**
     * Logs at SEVERE and, when a manager exists, sends the message with code 0; the warning and
     * info variants below use codes 1 and 2.
     */
    private void X_reportError(String msg, Throwable exception) {
        if (exception != null) {
            LOG.log(Level.SEVERE, msg, exception);
        } else {
            LOG.log(Level.SEVERE, msg);
        }

        if (m_appManager != null) {
            m_appManager.sendMessage(msg, 0);
        }
    }

    private void X_reportWarning(String msg, Exception exception) {
        if (exception != null) {
            LOG.log(Level.WARNING, msg, exception);
        } else {
            LOG.log(Level.WARNING, msg);
        }

        if (m_appManager != null) {
            m_appManager.sendMessage(msg, 1);
        }

    }

    private void X_reportInfo(String message) {
        LOG.log(Level.INFO, message);
        if (m_appManager != null) {
            m_appManager.sendMessage(message, 2);
        }
    }

    /**
     * Method invoked by a {@link Datasource} to inform
     * the listener that an alert has been raised.
     *
     * @param p_alertEvent
     */
    @Override
    public void onDatasourceAlert( DatasourceAlertEvent p_alertEvent ) {
        // Alerts are forwarded as warnings, using the same plugin friendly name prefix as errors.
        X_reportWarning("Probe: "+ p_alertEvent.getSource().getPlugin().getFriendlyName() + " - "+p_alertEvent.getAlertMessage(),null);
    }

    public void onClear(int alertId) {
        // Sends a fixed message about the database connection coming back, at info level, through
        // X_reportInfo.
        X_reportInfo("Probe container database connection has been re-established");
    }

    public void onError( int alertId ) {
        // Sends a fixed message about the lost database connection at error level through
        // X_reportError.
        X_reportError( "Probe container database connection has been lost", null);
    }



    public static void main(String[] args) {
        // All startup runs inside invoke.
        invoke(args);
    }

    /**
     * Start of program execution
     */
    public static void invoke(String[] args) {

        // Echoes the arguments and then constructs the container, which performs the whole startup
        // sequence. The finally block removes the shutdown hook as soon as construction returns or
        // fails.
        try {
            System.out.println(GHMessages.GHProbeContainer_cmdArgs);
            for (int i=0;i < args.length; i++) {
                System.out.println("   "+args[i]);
            }

            new GHProbeContainer(args);

        } catch (Throwable ex) {
            // A class-level logger is used because the instance logger may not exist if
            // construction failed.
            Logger.getLogger(GHProbeContainer.class.getName()).log(Level.SEVERE,"Application error detected",ex);
            System.exit(1);
        } finally {
            Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
        }
    }


    /**
     * Application interface methods
     */

    public void failedToSendEvent() {
        // Called by the application manager when it could not deliver an event to the controller.
        LOG.log(Level.SEVERE,"Received event failed command from Application Manager");
        synchronized(m_initSyncObj) {
            // During startup only the flag is set; X_checkEventError reads it and shuts down once
            // initialisation completes.
            if (m_isInitialising)  {
                String msg = "Container is currently initialising setting flag to exit after initialisation";
                LOG.log(Level.INFO,msg);
                m_applicationEventError = true;
                return;
            }
        }
        // After startup, shutdown with exit happens immediately, outside the lock.
        X_shutdown(true);
    }

    /**
     * Opens the gate so incoming data is persisted from now on; always reports success.
     */
    public boolean resumeApplication() {
        LOG.log(Level.INFO,"Received resume command from Application Manager");
        X_openDataGate(true);
        return true;
    }

    public void stopApplication() {
        LOG.log(Level.INFO,"Received stop command from Application Manager");
        // A controller stop runs the full shutdown and exits the process.
        X_shutdown(true);
    }

}
