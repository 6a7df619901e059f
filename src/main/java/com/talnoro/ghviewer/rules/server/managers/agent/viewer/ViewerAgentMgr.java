/*
 * Connects the rules server to the viewer database and its live update stream so that viewer
 * agents receive fresh rows. P_initialise runs three steps in order: X_readConfig obtains the
 * connection pool, X_createSchemaManager builds one ViewerAgentFactory per subcore of each
 * datasource whose plugin offers a datasource factory and creates the DBSchemaMgr, and
 * X_createServerConnection registers this object as an UpdateListener. onDataUpdate drops batches
 * for unwatched subcores and works out the batch's time range, then X_loadDBData passes it to that
 * subcore's factory only when an agent is registered for the subcore. Because the listener is
 * registered last, m_watchedSubCores and m_schemaMgr are already set when the first update can
 * arrive.
 */
package com.talnoro.ghviewer.rules.server.managers.agent.viewer;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.PendingUpdateItem;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.client.DataUpdateEvent;
import com.talnoro.ghviewer.client.ServerConnectionMgr;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.StatusUpdateEvent;
import com.talnoro.ghviewer.client.UpdateListener;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.ghviewer.rules.server.RulesServer;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.managers.agent.BaseAgentMgr;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class ViewerAgentMgr extends BaseAgentMgr implements 
				UpdateListener
{	
	/**
	 * Only the presence of this child element is checked; its contents are not read here.
	 */
	private final static String 
		CONFIG_DATABASE 	= "database";
	
	//for the viewer tables
	private IViewerDbConnectionPool 	m_connectionPool;
	//where the datasource plugins are kept!!
	private String 						m_viewerPluginsDir;
	//used to retrieve schema information directly from the viewer database
	private DBSchemaMgr 				m_schemaMgr;
	//need this so can get list of DSes for which to create DSBIs for!!
	private DBPluginInstancesDetails 	m_pluginInstances;
	//used to register for real-time updates
	private ServerConnectionMgr 		m_serverConnectionMgr;
	//server instance used to establish connections which may be used to receive updates
	private ServerInstance 				m_serverInstance;
	//holds numeric subcore ID --> ViewerAgentFactory
	private final HashMap 				m_watchedSubCores = new HashMap();
	
	protected void P_initialise (BaseEngine engine, Config config, Iterator agentListIterator) 
	throws BaseMgrException
	{
		LOG.log(Level.INFO, "Initialising ViewerAgentMgr...");
		// The pool set here is needed by both later steps, so this must run first.
		X_readConfig(config);
		X_createSchemaManager();
		X_createServerConnection();
		LOG.log(Level.INFO, "Completed initialising ViewerAgentMgr");
	}
	
	private void X_createServerConnection() throws BaseMgrException
	{
		// The connection is only borrowed to build the ServerInstance and is returned in the
		// finally block whether construction succeeds or throws.
		Connection connection = null;
		//create a connection which may be used to receive updates
		try
		{
			connection = m_connectionPool.getConnection();
			m_serverInstance = new ServerInstance(m_connectionPool.getDatabaseId(), 
			connection);
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new BaseMgrException(
			"ViewerAgentMgr: error while creating ServerInstance, reason: " +
			x.getMessage());
		}
		finally
		{
			if (connection != null)
			{
				m_connectionPool.releaseConnection(connection);
			}
		}
		
		if (m_serverInstance == null)
		{
			throw new BaseMgrException(
			"ViewerAgentMgr: failed to create ServerInstance object, reference is null");
		}
		
		try
		{
			//create a ServerConnectionMgr for listening to updates
			m_serverConnectionMgr = new ServerConnectionMgr(true);
			//register for real-time updates
			m_serverConnectionMgr.listenForUpdates(m_serverInstance, this);
		}
		catch (IOException x)
		{
			x.printStackTrace();
			throw new BaseMgrException(
			"ViewerAgentMgr: error while creating ServerConnectionMgr, reason: " +
			x.getMessage());
		}
		catch (SocketError x)
		{
			x.printStackTrace();
			throw new BaseMgrException(
			"ViewerAgentMgr: error while registering for updates from ServerConnectionMgr, reason: " +
			x.getMessage());
		}		
	}

	@SuppressWarnings("unchecked")
	private void X_createSchemaManager() throws BaseMgrException
	{
		LOG.log(Level.INFO, "Initialising schemas");
		//create plugin instances object
		try
		{
			m_pluginInstances = new DBPluginInstancesDetails();
			m_pluginInstances.initialiseFromDB(m_connectionPool, null);
			
			Iterator itrDatasources = m_pluginInstances.getDatasources().iterator();
			while (itrDatasources.hasNext())
			{
				Datasource ds = (Datasource)itrDatasources.next();
				
				//locate an instance of IPluginExtension identified by EP_DATASOURCE_FACTORY
				Plugin plugin = ds.getPlugin();
				// Datasources whose plugin has no such extension get no factory, so their updates
				// are later dropped in onDataUpdate.
				IPluginExtension pluginExtension = 
					plugin.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY);
				
				if (pluginExtension != null)
				{
					LOG.log(Level.INFO, "Datasource found - " + ds.getName());
					
					//retrieve the factory from the plugin extension
					DatasourceFactory dsFactory = 
						(DatasourceFactory)pluginExtension.getExtensionPointObject();
					// One browser info object is created per datasource and shared by all of its
					// subcore factories.
					DatasourceBrowserInfo browserInfo = 
						dsFactory.createDatasourceBrowserInfo();
					
					Iterator subCores = ds.getAllSubCoreDetails().iterator();
					while (subCores.hasNext())
					{
						SubCoreDetail subCore = (SubCoreDetail) subCores.next();
						LOG.log(Level.INFO, "Adding watched subcore - " + subCore.friendlyName);
						// A later subcore with an equal numericId replaces the factory stored for
						// the earlier one.
						m_watchedSubCores.put(subCore.numericId, 
						new ViewerAgentFactory(this, subCore, browserInfo, m_connectionPool, 
							LOG));
					}
				}
				else
				{
					LOG.log(Level.INFO, "Datasource found - " + ds.getName() + 
					", Does not support AgentCondition extension");
				}
			}
		}
		catch (Exception x)
		{
			// A failure on any datasource aborts initialisation, but factories already added
			// before it stay in m_watchedSubCores.
			throw new BaseMgrException(
			"ViewerAgentMgr: error while obtaining plugin instance details, reason: " +
			x.getMessage());
		}
		
		//create schema manager
		try
		{
			m_schemaMgr = DBSchemaMgr.createInstance(m_connectionPool);
		}
		catch (Exception x)
		{
			throw new BaseMgrException("ViewerAgentMgr: error while creating DBSchemaMgr instance, reason: " +
					x.getMessage());
		}
		
		if (m_pluginInstances == null)
		{
			throw new BaseMgrException("ViewerAgentMgr: failed to create DBPluginInstancesDetails");
		}
		
		if (m_schemaMgr == null)
		{
			throw new BaseMgrException("ViewerAgentMgr: failed to create DBSchemaMgr");
		}
	}
	
	@SuppressWarnings("deprecation")
	private void X_readConfig (Config config) throws BaseMgrException
	{		
		Config subConfig = config.getChild(CONFIG_DATABASE);
		if (subConfig == null)
		{
			throw new BaseMgrException("ViewerAgentMgr: configuration requires element" +
					CONFIG_DATABASE);
		}
		
		//obtain connection pool
		try
		{
			// The pool comes from RulesServer, not from the "database" element checked above.
			m_connectionPool = RulesServer.getDBConnectionPool();
		}
		catch (Exception x)
		{
			throw new BaseMgrException("ViewerAgentMgr: error while creating connection pool, reason: " +
					x.getMessage());
		}
		
		//read locations
		Properties props = RulesServer.getProperties();
		// Properties.getProperty returns null when the key is absent, and nothing here rejects
		// that.
		m_viewerPluginsDir = props.getProperty("path.plugins.viewer");
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.UpdateListener#onDataUpdate(com.talnoro.ghviewer.client.DataUpdateEvent)
	 */
	public void onDataUpdate(DataUpdateEvent evt)
	{
		LOG.log(Level.INFO, "Received updates: " + evt.getUpdates());
		
		//only process those which are watched
		if (m_watchedSubCores.containsKey(evt.getSubsourceId()) == false)
		{
			return;
		}
		
		int updateCount = evt.getUpdates().size();
		if (updateCount == 0)
		{
			return;
		}
		
		// The range is taken from the first and last items only: items timed 1000, 1500 and 2000
		// give start 1000 and end 2000, and a single item gives start and end both 1000.
		long updateStart = ((PendingUpdateItem)evt.getUpdates().get(0)).getTime();
		//end = start if there is only one update
		long updateEnd = updateStart;
		//get end time if > 1
		if (updateCount > 1)
		{
			updateEnd = ((PendingUpdateItem)evt.getUpdates().get(updateCount - 1)).getTime();
		}
		
		//hand up to work!!
		X_loadDBData((PendingUpdateItem)evt.getUpdates().get(0), updateStart, updateEnd);
	}	
	
	//issues viewer agent updates to registered agents
	private void X_loadDBData (PendingUpdateItem updateItem, long updateStart, long updateEnd)
	{
		// The factory is found by the item's numeric id, while the watched check in onDataUpdate
		// used the event's subsource id.
		ViewerAgentFactory agentFactory = 
			(ViewerAgentFactory)m_watchedSubCores.get(updateItem.getNumericId());
		
		//only process the updates if an agent rule refers to this subcore
		String uniqueSubCoreId = agentFactory.getSubcoreDetail().uniqueId;
		// Skips the database fetch entirely when no agent is registered for this subcore's
		// uniqueId.
		if (AgentFactory.hasRegisteredAgent(uniqueSubCoreId))
		{
			agentFactory.receiveUpdates(m_schemaMgr, updateItem, updateStart, updateEnd);
		}
		else
		{
			LOG.log(Level.FINE, "Received update message for subcore with no rule references" +
			", ignoring updates - " + uniqueSubCoreId);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.client.UpdateListener#onStatusUpdate(com.talnoro.ghviewer.client.StatusUpdateEvent)
	 */
	public void onStatusUpdate(StatusUpdateEvent evt)
	{
	}
	
	protected void P_uninitialise()
	{
		LOG.log(Level.INFO, "Uninitialising ViewerAgentMgr...");
		// Listening stops before the factories are cleared, so no new update is delivered while
		// agents are being dropped.
		X_destroyServerConnection();
		
		//cleanup ViewerAgentFactory objects
		Iterator itr = m_watchedSubCores.values().iterator();
		while (itr.hasNext())
		{
			ViewerAgentFactory factory = (ViewerAgentFactory)itr.next();
			factory.destroy();
		}
		LOG.log(Level.INFO, "Completed uninitialising ViewerAgentMgr");
	}
	
	private void X_destroyServerConnection()
	{
		m_serverConnectionMgr.shutdown();
		m_serverConnectionMgr = null;
	}
}
