/*
 * Builds agent managers from configuration: the given config, or an XML file it names under
 * "file", holds one child entry per manager giving its name, class and engine name. For each entry
 * the named class is loaded by reflection, cast to a manager, bound to the rules engine that
 * RulesEngineFactory returns for that engine name, initialised, and stored by name. The manager
 * maps are static, so every factory instance shares them. getServicesInfo passes one message
 * through each service manager, and uninitialise shuts down every stored manager and empties both
 * maps.
 */
package com.talnoro.ghviewer.rules.server;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.rules.server.managers.BaseMgr;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.managers.agent.BaseAgentMgr;
import com.talnoro.ghviewer.rules.server.managers.service.BaseServiceMgr;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;
import com.talnoro.utils.GHException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager for all ServiceMgrs & AgentMgrs 
 */
public class ServiceAgentFactory
{
	/**
	 * Attribute keys read from each manager's child config entry.
	 */
	private static String CONFIG_MGR_NAME = "name";
	private static String CONFIG_MGR_CLASS = "class";
	private static String CONFIG_MGR_RULE_ENG ="enginename";
	
	/**
	 * Static maps keyed by manager name, shared across all factory instances, so name clashes are
	 * checked against managers from any earlier initialise call.
	 */
	private static HashMap m_agentMgrs = new HashMap();
	private static HashMap m_serviceMgrs = new HashMap();

	private final static String LOGGER_NAME = "RulesServer.ServiceAgentFactory";
	private final Logger LOG;

	public ServiceAgentFactory()
	{
		LOG = Logger.getLogger(LOGGER_NAME);
	}
		
	/**
	 * Initialise the Service Agent Factory
	 */
	public void initialise(Config p_config) throws FactoryException
	{
		LOG.log(Level.INFO, "Loading ServiceAgentFactory configuration...");
		Config factoryConfig = p_config;		
		// When a file is named, its contents replace the given config entirely, and the given
		// config's own children are not used.
		String agentConfigFile = p_config.getString("file");
		if(agentConfigFile != null)		
		{	//Loading config from file
			factoryConfig = new SimpleXMLConfig();
			LOG.log(Level.INFO, "Loading configuration from file: " + agentConfigFile);
			try
			{
				((SimpleXMLConfig)factoryConfig).loadFromFile(agentConfigFile);
			}
			catch(GHException e)
			{
				// Only the GHException's message is carried over; the exception itself is not
				// attached.
				throw new FactoryException("Failed to load ServiceAgentFactory configuration from file: " +
				                           agentConfigFile + 
				                           ", reason:" + e.getMessage());
			}
		}		
		// Each child of the chosen config describes one agent manager.
		X_createAgentMgrs(factoryConfig.getChildren_iterator());				
	}	
	/**
	 * Add the Service Info from all the service managers to the message
	 */
	public static synchronized void getServicesInfo(DefaultMessage msg)
	{
		//for each service manager
		Iterator iter = m_serviceMgrs.values().iterator();
		while (iter.hasNext())
		{
			// Every service manager appends to the same message, in HashMap iteration order, which
			// is unspecified.
			BaseServiceMgr srvMgr = (BaseServiceMgr)iter.next();
			srvMgr.getServicesInfo(msg);
		}				
	}	
	/**
	 * Load up all the managers
	 */	
	private void X_createAgentMgrs(Iterator p_agentMgrs) throws FactoryException
	{
		LOG.log(Level.INFO, "Creating Agent Managers...");	
		// An empty child list is an error rather than zero managers.
		if(!p_agentMgrs.hasNext())
			throw new FactoryException("No AgentManagers have been defined");			
			
		// i counts entries from 1 and only labels the error for an entry without a name, e.g.
		// "item: 3" for the third child.
		String name; int i=1;	
		while(p_agentMgrs.hasNext())
		{
			Config agentMgr = (Config) p_agentMgrs.next();
				
			name = agentMgr.getString(CONFIG_MGR_NAME);
			// A name must be non-empty and not already stored; any failure throws mid-loop,
			// leaving managers from earlier entries in m_agentMgrs.
			if(name == null || name.length() == 0)
				throw new FactoryException("name attribute undefined for AgentManager item: " + i);			
			else if(m_agentMgrs.containsKey(name))
				throw new FactoryException("AgentManager name is not unique: " + name);
				
			String className = agentMgr.getString(CONFIG_MGR_CLASS);
			if(className == null || className.length() == 0)
				throw new FactoryException("classname attribute undefined for AgentManager: " + name);		
			
			String engineName = agentMgr.getString(CONFIG_MGR_RULE_ENG);
			if(engineName == null || engineName.length() == 0)
				throw new FactoryException("enginename attribute undefined for AgentManager item: " + name);
			else		
			{	//retrieve a reference to the Rules Engine from this factory
				// The engine is looked up before the manager is created, so it can be handed over
				// during the manager's initialise.
				BaseEngine engine = RulesEngineFactory.getEngine(engineName);
				// A class that extends BaseMgr but not BaseAgentMgr fails this cast with a
				// ClassCastException that is not wrapped in FactoryException.
				BaseAgentMgr baseMgr = (BaseAgentMgr)X_createMgr(engine, name, className, agentMgr);
				m_agentMgrs.put(name, baseMgr);
			}
			i++;				
		}	
		LOG.log(Level.INFO, "Completed creating Agent Managers");			
	}
	
	/**
	 * Create and initialise a Manager
	 */	
	private BaseMgr X_createMgr(BaseEngine p_engine,
	                                final String p_name, 
	                                final String p_class, 
	                                Config p_config) throws FactoryException
	{
		LOG.log(Level.INFO, "Creating Manager...: " + p_name + ", class: " + p_class);
		Class tmpClass;
		BaseMgr baseMgr = null;
			
		try
		{
			// The class is loaded by its fully qualified name and built through its no-argument
			// constructor.
			tmpClass = Class.forName(p_class);
			// A class that does not extend BaseMgr fails this cast and is reported by the
			// ClassCastException handler below.
			baseMgr = (BaseMgr)tmpClass.newInstance();				
		}
		catch(ClassNotFoundException e) 
		{
			// Each reflection failure becomes a FactoryException naming the class and the manager,
			// keeping only the cause's message.
			throw new FactoryException("ClassNotFoundException: " + p_class + 
			                           "- while creating Manager: " + p_name + 
			                           ", Exception:" + e.getMessage());
		}
		catch(InstantiationException e)	
		{
			throw new FactoryException("InstantiationException: " + p_class + 
	                           			"- while creating Manager: " + p_name + 
	                           			", Exception:" + e.getMessage());
		}
		catch(IllegalAccessException e){
			throw new FactoryException("IllegalAccessException: " + p_class + 
	                        			"- while creating Manager: " + p_name + 
	                        			", Exception:" + e.getMessage());
		}
		catch(ExceptionInInitializerError e){
			throw new FactoryException("ExceptionInInitializerError: " + p_class + 
                			 			"- while creating Manager: " + p_name + 
                			 			", Exception:" + e.getMessage());
		}
		catch(SecurityException e){
			throw new FactoryException("SecurityException: " + p_class + 
        					 			"- while creating Manager: " + p_name + 
        					 			", Exception:" + e.getMessage());
		}
		catch(ClassCastException e){
			throw new FactoryException("ClassCastException: " + p_class + 
					 					"- while creating Manager: " + p_name  + 
					 					", Exception:" + e.getMessage());
		}
	
		if(baseMgr == null)
			throw new FactoryException("Failed to create instance of class: " + p_class + 
			                           "- while creating Manager: " + p_name);
	
		try
		{	//Initialise the AgentMgr
			// The manager receives its engine, name and its own config entry; a BaseMgrException
			// here aborts the rest of the factory setup.
			baseMgr.initialise(p_engine, p_name, p_config);
		}
		catch(BaseMgrException e)
		{
			throw new FactoryException("BaseMgrException: while creating initialising Manager: " + 
			                           p_name + " Reason: " + e.getMessage());
		}
		LOG.log(Level.INFO, "Successfully created Manager: " + p_name);
		return baseMgr;
	}

	/**
	 * Uninitialise all AgentMgrs and ServiceMgrs
	 */
	public void uninitialise()
	{
		// Agent managers are shut down before service managers.
		LOG.log(Level.INFO, "Uninitialising Agent Managers...");
		Iterator itr = m_agentMgrs.values().iterator(); BaseMgr mgr;
		while(itr.hasNext())
		{
			mgr = (BaseMgr)itr.next();
			mgr.uninitialise();		
		}
		// Clearing lets a later initialise reuse the same names without tripping the uniqueness
		// check.
		m_agentMgrs.clear();
		
		LOG.log(Level.INFO, "Uninitialising Service Managers...");
		itr = m_serviceMgrs.values().iterator();
		while(itr.hasNext())
		{
			mgr = (BaseMgr)itr.next();
			mgr.uninitialise();		
		}
		m_serviceMgrs.clear();
	}
}
