package com.talnoro.ghviewer.rules.server;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngineException;
import com.talnoro.utils.GHException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supports initialisation and creation of Rules Engine condition/action resolution and
 * notification dispatches.
 */
public class RulesEngineFactory 
{
    /** Rules engine name */
    private static final String CONFIG_ENGINE_NAME = "name";

    /** Rules engine class name */
    private static final String CONFIG_ENGINE_CLASS = "class";

    /** Store of base engine implementations */
    private static HashMap m_engineMgrs = new HashMap();

    /** Rules engine factory logger name */
    private static final String LOGGER_NAME = "RulesServer.RulesEngineFactory";

    /** Rules engine factory logger  */
    private static Logger LOG = Logger.getLogger(LOGGER_NAME);

    /**
     * Gets the rules engine with the specified name.
     * @param p_engineName The name of the rules engine.
     * @return A BaseEngine instance for the specified name.
     */
    public static BaseEngine getEngine(String p_engineName) throws FactoryException
    {
        // Engines live in a static map shared by every factory instance, keyed by configured name.
        // The map is empty before initialise and after uninitialise, so lookups then throw.
        if (m_engineMgrs.containsKey(p_engineName))
        {
            return (BaseEngine)m_engineMgrs.get(p_engineName);
        }
		else
        {
            // If the engine with the specified name does not exist
            // throw an exception.
            throw new FactoryException(
                "RulesEngineFactory - Rules Engine does not exist: " + p_engineName);
        }
    }

    /**
     * Initialise the Rules Engine Factory.
     * @param p_config The Config instance to load the rules engine configuration from.
     * @throws FactoryException Thrown if initialisation fails.
     */
    public void initialise(Config p_config)
    throws FactoryException
    {
        LOG.log(Level.INFO, "Loading RulesEngineFactory configuration...");

        // In case external configuration is used, set base config file to be passed-in config instance.
        Config engineConfig = p_config;

        // Get the name of the configuration file
        String engineConfigFile = p_config.getString(RulesServer.CONFIG_FILE);
        
        // If the passed config has a "file" entry, engine definitions come only from that XML
        // file. Otherwise the passed config's own children are the engine definitions.
        if (engineConfigFile != null)
        {
            // extended rules engine configuration 
            LOG.log(Level.INFO, "Loading configuration from file: " + engineConfigFile);
                
            engineConfig = new SimpleXMLConfig();
            // attempt to load rules engine configuration
            try
            {
                ((SimpleXMLConfig)engineConfig).loadFromFile(engineConfigFile);
            }
            catch (GHException e)
            {
                // problem occured during loading - throw exception with appropriate message
                throw new FactoryException(
                    "Failed to load rules engine config from file: " + engineConfigFile +
                    ", reason: " + e.getMessage());
            }
        }
        // Create Engines using iterator on rules engine configs
        X_createEngines(engineConfig.getChildren_iterator());
    } 

    /**
     * Un-initialise the Rules Engine Factory.
     */
     public void uninitialise()
     {
        // Each engine is uninitialised before the map is cleared, so a later initialise can reuse
        // the same names without failing the uniqueness check.
        LOG.log(Level.INFO, "Uninitialising RulesEngineFactory...");
        // Iterate through each Engine and call uninitialise
        Iterator itr = m_engineMgrs.values().iterator();
        while (itr.hasNext())
        {
            BaseEngine engine = (BaseEngine)itr.next();
            engine.uninitialise();
        }
        m_engineMgrs.clear();      
        LOG.log(Level.INFO, "DONE - Uninitialising RulesEngineFactory");
    } 

    /**
     * Create the Rules Engines defined in the specified configuration.
     * @param p_engMgrs An Iterator over the rules engine configurations.
     * @throws FactoryException Thrown if creation of a rules engine fails.
     */
    private void X_createEngines(Iterator p_engMgrs)
    throws FactoryException
    {   
        LOG.log(Level.INFO, "Creating Rules Engines...");
        
        // An empty configuration is an error rather than a factory with no engines.
        if (!p_engMgrs.hasNext())
        {
            throw new FactoryException("No Rules Engines have been defined");
        }
		 
        Config engMgrConfig = null;
        String name = null;
        String className = null;
        // The 1-based position of the current item, used only to identify an unnamed entry in the
        // error message.
        int i = 1;

        BaseEngine baseEngine = null;
        while (p_engMgrs.hasNext())
        {
            // Get an engine configuration
            engMgrConfig = (Config)p_engMgrs.next();
			
            // Get the name of the rules engine.
            name = engMgrConfig.getString(CONFIG_ENGINE_NAME);
			
            if (name == null || name.length() == 0)
            {
                throw new FactoryException(
                    "name attribute undefined for Rules Engine item: " + i);
            }

            // Uniqueness is checked against the static map, so engines left over from an earlier
            // initialise also count as duplicates.
            if (m_engineMgrs.containsKey(name))
            {
                throw new FactoryException("Rules Engine name is not unique: " + name);
            }
			
            // Get the name of the rules engine class to instantiate.
            className = engMgrConfig.getString(CONFIG_ENGINE_CLASS);

            if (className == null || className.length() == 0)
            {
                throw new FactoryException(
                    "classname attribute undefined for Rules Engine: " + name);
            }
			
            // An engine is registered only after it is created and initialised, so a failing entry
            // is never registered. Entries before it stay registered.
            baseEngine = X_createEngine(name, className, engMgrConfig);
            m_engineMgrs.put(name,baseEngine);
            ++i;
        }
		
        LOG.log(Level.INFO, "RulesEngineFactory: created Rules Engines");

    } 
    
    /**
     * Create an instance of the specified rules engine class.
     * @param p_name The name of the rules engine.
     * @param p_class The name of the rules engine class to instantiate.
     * @param p_config The configuration for the rules engine.
     * @return A BaseEngine instance of the specified class.
     * @throws FactoryException Thrown if creation of the rules engine fails.
     */
    private BaseEngine X_createEngine(String p_name, String p_class, Config p_config)
    throws FactoryException
    {
        BaseEngine baseEngine = null;
        
        LOG.log(Level.INFO, "Creating engine - name:" + p_name + ", class: " + p_class);
        
        // Explicitly cast to an BaseEngine
        try
        {
            // The class must have an accessible no-argument constructor and be a BaseEngine. Each
            // reflective failure becomes a FactoryException naming both the class and the engine.
            Class tmpClass = Class.forName(p_class);
            baseEngine = (BaseEngine)tmpClass.newInstance();
        }
		catch (ClassNotFoundException e)
        {
            throw new FactoryException(
                "ClassNotFoundException: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		catch (InstantiationException e)
        {
            throw new FactoryException(
                "InstantiationException: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		catch (IllegalAccessException e)
        {
            throw new FactoryException(
                "IllegalAccessException: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		catch (ExceptionInInitializerError e)
        {
            throw new FactoryException(
                "ExceptionInInitializerError: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		catch (SecurityException e)
        {
            throw new FactoryException(
                "SecurityException: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		catch (ClassCastException e)
        {
            throw new FactoryException(
                "ClassCastException: " + p_class + "- while creating Engine: " +
                p_name + ", Exception:" + e.getMessage());
        }
		 
        LOG.log(Level.INFO, "Initialising engine - name:" + p_name);

        // Initialise the rules engine.
        try
        {
            // A FactoryException thrown in this block is not caught below, since the catch handles
            // only BaseEngineException.
            if (baseEngine != null)
            {
                // The engine receives its own config item, so its settings sit beside the name and
                // class attributes.
                baseEngine.initialise(p_name, p_config);
            }
			else
            {
                throw new FactoryException(
                    "Failed to create instance of class: " + p_class + "- while creating Engine: " + p_name);
            }
        }
        catch (BaseEngineException e)
        {
            throw new FactoryException("BaseEngineException: while initialising Rule Engine: " +
                p_name + " Reason: " + e.getMessage());
        }
		
        LOG.log(Level.INFO, "DONE - Creating engine - name:" + p_name);
		 
        return baseEngine;
    }
		
}
