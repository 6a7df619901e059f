package com.talnoro.ghviewer.rules.server;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.utils.GHException;

import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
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

    /** Configuration */
    private Config m_agentFactoryConfig;
    private Config m_engineFactoryConfig;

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
