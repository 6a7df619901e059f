package com.talnoro.ghviewer.rules.server;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.GHException;
import com.talnoro.utils.password.Password;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Supports running of the Rules Server. Performs the following:
 * Initialisation of components in the correct sequence.
 */
public class RulesServer implements RulesServerCmdListener
{
    /** Socket command notifying in rules have been changed */
    public static final String CMD_RULES_CHANGED_RESTART_SERVER = "rules_changed_restart_server\n";
    
    /** Socket command for acknowledgement of successful rule reload */
    public static final String CMD_RULES_RESTART_SUCCESSFUL = "rules_restart_successful";
    
    /** Socket command for acknowledgement of unsuccessful rule reload */
    public static final String CMD_RULES_RESTART_UNSUCCESSFUL = "rules_restart_unsuccessful";
    
    /** Rules server properties */
    private static Properties m_properties = new Properties();

    /** Service agent factory instance */
    private static ServiceAgentFactory m_saFactory = new ServiceAgentFactory();

    /** Rules server engine factory instance */
    private static RulesEngineFactory m_reFactory = new RulesEngineFactory();
    
    /** Rules server socket communications manager */
    private static RulesServerCommsMgr m_commsMgr = null;

    /** Properties file configuration factory option */
    public static final String CONFIG_FILE = "file";

    /** Property path key for viewer plugins */
    public static final String PROP_PATH_PLUGINS_VIEWER = "path.plugins.viewer";

	/** Rule server logger */
	public static Logger LOG = null;

    /** Property of the rules port */
    public static final String PROP_PORT_RULES = "port.rules";

    /** Property naming the rules engine factory's config file */
    public static final String PROP_FACTORY_ENGINE_FILE = "factory.engine.file";

    /** Property naming the service agent factory's config file */
    public static final String PROP_FACTORY_AGENT_FILE = "factory.agent.file";

    /** Configuration */
    private Config m_agentFactoryConfig;
    private Config m_engineFactoryConfig;

    /**
     * Starts the rules server: <code>RulesServer [-c &lt;file&gt;]</code>, the properties file
     * being RulesServer.cfg by default.
     */
    public static void main(String[] p_args)
    {
        String configFile = "RulesServer.cfg";
        for (int i = 0; i < p_args.length - 1; i++)
        {
            if (p_args[i].equalsIgnoreCase("-c"))
            {
                configFile = p_args[i + 1];
            }
        }
        try
        {
            new RulesServer(configFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Reads the properties file, opens the database pools, listens on the rules port and starts
     * the rules once. When the rules fail to start, the server keeps listening for the next rules
     * change.
     * @param p_configFile The properties file: db.* as the server's, port.rules and the factory
     *                     config files (relative to the properties file).
     */
    public RulesServer(String p_configFile) throws Exception
    {
        X_loadProperties(p_configFile);
        X_createDBPools();
        m_engineFactoryConfig = X_createFactoryConfig(p_configFile, PROP_FACTORY_ENGINE_FILE);
        m_agentFactoryConfig = X_createFactoryConfig(p_configFile, PROP_FACTORY_AGENT_FILE);

        GHRuleConfigLoader.initialise(m_dbConnectionPool, null);

        m_commsMgr = new RulesServerCommsMgr(Integer.parseInt(m_properties.getProperty(PROP_PORT_RULES, "2366")));
        m_commsMgr.addListener(this);
        m_commsMgr.start();

        try
        {
            X_restartRulesEngine();
        }
        catch (RulesServerException e)
        {
            LOG.log(Level.SEVERE, "Rules not started, waiting for a rules change - " + e.getMessage());
        }
    }

    private static void X_loadProperties(String p_configFile) throws IOException
    {
        InputStream in = new FileInputStream(p_configFile);
        try
        {
            m_properties.load(in);
        }
        finally
        {
            in.close();
        }
        // the file is also the logging configuration when it sets .level
        if (m_properties.getProperty(".level") != null)
        {
            in = new FileInputStream(p_configFile);
            try
            {
                LogManager.getLogManager().readConfiguration(in);
            }
            finally
            {
                in.close();
            }
        }
        LOG = Logger.getLogger("RulesServer");
    }

    /**
     * The pool as the server makes it from the db.* properties, and the prepared statements over
     * it.
     */
    private static void X_createDBPools() throws Exception
    {
        String driver = m_properties.getProperty("db.driver.type");
        DriverTemplate[] templates = DriverTemplate.getTemplates();
        for (int i = 0; i < templates.length; i++)
        {
            if (templates[i].getDBType().equalsIgnoreCase(driver))
            {
                driver = templates[i].getDriverClass();
            }
        }
        String plain = m_properties.getProperty("db.password", "");
        Password password;
        if (Password.isEncrypted(plain))
        {
            password = new Password(plain);
        }
        else
        {
            password = new Password();
            password.setPassword(plain);
        }
        DbConnectionPoolParameters params = new DbConnectionPoolParameters(driver,
            m_properties.getProperty("db.connection.string"), m_properties.getProperty("db.username"), password,
            m_properties.getProperty("db.pool.connections", "4"));
        ViewerDbConnectionPool pool = new ViewerDbConnectionPool(params, new DbConnectionFactory(), "rules");
        m_dbConnectionPool = pool;
        m_dbPreparedStmtPool = new DbPreparedStatementPool(pool);
        LOG.log(Level.INFO, "Connected to database: " + params.getURL());
    }

    /**
     * A factory config whose "file" entry is the file named by the property, relative to the
     * properties file.
     */
    private static Config X_createFactoryConfig(String p_configFile, String p_property) throws RulesServerException
    {
        String name = m_properties.getProperty(p_property);
        if (name == null)
        {
            throw new RulesServerException("Property not set: " + p_property);
        }
        File file = new File(name);
        if (!file.isAbsolute())
        {
            file = new File(new File(p_configFile).getAbsoluteFile().getParentFile(), name);
        }
        SimpleXMLConfig config = new SimpleXMLConfig();
        config.setString(CONFIG_FILE, file.getPath());
        return config;
    }

    /**
     * Gets the properties specific to the Rules Server.
     */
    public static Properties getProperties()
    {
        // Returns the single static Properties object, so changes made through it are seen by
        // every caller.
        return m_properties;
    }

    /**
     * Order matters. Agents stop before engines. Rules reload, and their agent classes are
     * registered, before either factory is rebuilt. Agents start last. The first exception stops
     * the sequence and leaves the remaining factories uninitialised.
     */
    protected void X_restartRulesEngine()
    throws RulesServerException
    {
        LOG.log(Level.INFO, "Restarting Rules Server...");
        
        // uninitialise current service agents and rules engines 
        m_saFactory.uninitialise();
        // After this the engine map is empty, so getEngine throws until X_initRulesEngineFactory
        // succeeds.
        m_reFactory.uninitialise();

        // reload the rules
        X_reloadRules();
        
        // Initialise Rules Engine Factory
        X_initRulesEngineFactory();

        // Initialise Service Agent Factory
        X_initServiceAgentFactory();

        LOG.log(Level.INFO, "Rules Server Running...");
    }
    
    private void X_reloadRules()
    throws RulesServerException
    {
        // load the rules from database 
        try
        {
            // Registers the sub-source id name of every trigger condition of every rule as an
            // agent class. The first registration failure aborts the reload.
            GHRuleConfigLoader.loadRulesFromDatabase();
            
            // register any agents specified in rules with the service agent factory
            Iterator rules = GHRuleConfigLoader.getDefinedRules().iterator();
            while(rules.hasNext())
            {
                GHRule rule = (GHRule)rules.next();
                Iterator ruleConditions = rule.getTriggerConditions().iterator();
                while (ruleConditions.hasNext())
                {
                    GHRuleCondition condition = (GHRuleCondition)ruleConditions.next();
                    try
                    {
                        AgentFactory.registerAgentClass(condition.getSubsourceIdName());
                    }
                    catch (Exception e)
                    {
                        // Any exception from registration, checked or unchecked, becomes a
                        // RulesServerException naming the sub-source.
                        throw new RulesServerException(
                            "RulesServer: failed to register Agent class '" +
                            condition.getSubsourceIdName() + "', reason: " + e.getMessage());
                    }
                }
            }
        }
        catch (GHException e)
        {
            throw new RulesServerException(
                "RulesServer: failed to load rules from database, reason: " +
                e.getMessage());
        }        
    }

    private void X_initServiceAgentFactory()
    throws RulesServerException
    {
        LOG.log(Level.INFO, "Initialising: ServiceAgentFactory");
        try
        {
            // Initialise the Service Agent Factory
            m_saFactory.initialise(m_agentFactoryConfig);
        }
        catch (FactoryException e)
        {
            throw new RulesServerException(
                "Failed to initialise ServiceAgentFactory - " + e.getMessage());
        }
        LOG.log(Level.INFO, "Completed: ServiceAgentFactory initialisation");
    }

    private void X_initRulesEngineFactory()
    throws RulesServerException
    {
        LOG.log(Level.INFO, "Initialising: RulesEngineFactory");
        try
        {
            // Initialise the rules engine factory
            m_reFactory.initialise(m_engineFactoryConfig);
        }
        catch (FactoryException e)
        {
            throw new RulesServerException(
                "Failed to initialise RulesEngineFactory - " + e.getMessage());
        }
        LOG.log(Level.INFO, "Completed: RulesEngineFactory");
    }

    /**
     * Handles the notification of a received socket command.
     * @param p_cmd  The socket command that has been received.
     */
    public synchronized void onSocketRuleCmd(SocketChannel p_origin, String p_cmd)
    {
        // if the rules have been changed - re-start the server...
        if (p_cmd.equalsIgnoreCase(CMD_RULES_CHANGED_RESTART_SERVER))
        {
            // The received text must equal the command, trailing newline included, ignoring case.
            // Any other text is ignored and gets no reply.
            LOG.log(Level.INFO, "Received command to restart rules, due to rules change");

            // The method is synchronized, so a second restart cannot begin while another is
            // tearing down or rebuilding the factories.
            try
            {
                // On success the sender gets a reply and every other client is told to restart. On
                // failure only the sender is told, and other clients hear nothing.
                X_restartRulesEngine();
                // send command to originator that restart was successful
                m_commsMgr.sendReplyCmd(p_origin, CMD_RULES_RESTART_SUCCESSFUL);
                // send command to other connected agents that rules have been restarted, to allow re-start of service agents
                m_commsMgr.sendExternalCmd(CMD_RULES_CHANGED_RESTART_SERVER, p_origin);                    
            }
            catch (RulesServerException e)
            {
                LOG.log(Level.SEVERE, "Error restarting rules - " + e.getMessage());
                // send command to originator that restart was not successful
                m_commsMgr.sendReplyCmd(p_origin, CMD_RULES_RESTART_UNSUCCESSFUL);
            }
        }
    }
    
    /*
    * Logs the communications error.
    */
    public void onSocketRuleCommsError(String p_msg, Throwable p_cause)
    {
        // Communication errors are only logged; the server keeps running.
        LOG.log(Level.SEVERE, "RulesServer communications error received: " + p_msg);
    }


    private static IViewerDbConnectionPool m_dbConnectionPool;

    public static IViewerDbConnectionPool getDBConnectionPool()
    {
        return m_dbConnectionPool;
    }

    private static DbPreparedStatementPool m_dbPreparedStmtPool;

    public static DbPreparedStatementPool getDBPreparedStmtPool()
    {
        return m_dbPreparedStmtPool;
    }
}
