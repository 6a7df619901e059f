/*
 * Keeps one ViewerAgent per MRV key for a single subcore and feeds each agent the rows that belong
 * to it. receiveUpdates fetches the rows of the subcore's MRV for a time window through the schema
 * manager, reads each row's "mrv_key", and hands the row to X_updateAgent. X_updateAgent gets or
 * creates the agent through X_getAgent and passes the row's "idx", so an agent only takes rows
 * newer than the last one it accepted. Agents stay cached in m_agents until destroy clears them,
 * and failures are logged rather than thrown to the caller.
 */
package com.talnoro.ghviewer.rules.server.managers.agent.viewer;

import com.talnoro.a3.a3core.Message;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.PendingUpdateItem;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.rules.server.managers.BaseItemException;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;
import com.talnoro.jdbc.IDbConnectionPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//handles the population of viewer agents
public class ViewerAgentFactory
{
	private SubCoreDetail 	m_subcoreDetail;
	private DatasourceBrowserInfo m_browserInfo;
	private IDbConnectionPool 		m_connectionPool;
	private ViewerAgentMgr 	m_agentMgr;
	private Logger 			LOG = null;
	
	/**
	 * Filled lazily by X_getAgent, one entry per distinct "mrv_key" value seen, and only emptied
	 * by destroy.
	 */
	private HashMap 			m_agents = new HashMap();	//maps key names to ViewerAgents
	
	public ViewerAgentFactory (ViewerAgentMgr agentMgr, SubCoreDetail subcoreDetail, 
		DatasourceBrowserInfo browserInfo, IDbConnectionPool connectionPool, Logger logger) throws Exception
	{
		LOG 				= logger;
		m_subcoreDetail 	= subcoreDetail;
		m_browserInfo 		= browserInfo;
		m_connectionPool 	= connectionPool;
		m_agentMgr 			= agentMgr;
	}
	
	//issues viewer agent updates to registered agents
	public void receiveUpdates (DBSchemaMgr schemaMgr, PendingUpdateItem updateItem, long updateStart,
	long updateEnd)
	{
		// An exception from any row other than a BaseItemException, such as a failed cast while
		// reading "mrv_key" or "idx", leaves the loop, so the remaining rows of the batch are not
		// delivered and the error is only logged.
		try
		{
			// Checked once so that no FINE message text is built per row when FINE is off.
			boolean debugEnabled = LOG.isLoggable(Level.FINE);
			
			if (debugEnabled)
			{
				Date tmpDate = new Date(updateStart);
				LOG.log(Level.FINE, "Retrieving updates for subcore: " + m_subcoreDetail.friendlyName +
				", update start: " + tmpDate.toString());
			}
			
			// Rows are delivered in the order this list holds them, which matters because an agent
			// rejects any idx not above its current one: rows for one key arriving as idx 7 then 5
			// leave the agent holding row 7.
			List updates = schemaMgr.retrieveFromPrimaryMRV(m_subcoreDetail.mrv, updateStart, updateEnd);
			
			LOG.log(Level.INFO, "Retrieved (" + updates.size() + ") updates for subcore: " + 
			m_subcoreDetail.friendlyName);
			Iterator updateIterator = updates.iterator();
			while (updateIterator.hasNext())
			{
				Message update = (Message)updateIterator.next();
				
				//retrieve the agent name (MRV key)
				String agentName = (String)update.get("mrv_key").getValue();
				if (debugEnabled)
				{
					LOG.log(Level.FINE, "Update for MRV key: " + agentName);
				}
				
				X_updateAgent(agentName, update);
			}
		}
		catch (Exception x)
		{
			LOG.log(Level.SEVERE, "ViewerAgentFactory: error while receiving updates, " +
			"Datasource: " + m_subcoreDetail.datasource.getName() + 
			", SubCore: " + m_subcoreDetail.subsourceId + ", reason: " + x.getMessage());
		}
	}
	
	private void X_updateAgent (String agentName, Message updateMsg) throws Exception
	{
		ViewerAgent agent = X_getAgent(agentName);
		if (agent == null)
		{
			LOG.log(Level.SEVERE, "ViewerAgentFactory: failed to create ViewerAgent for: " + 
			m_subcoreDetail.uniqueId + ", agentName: " + agentName +
			", update message: " + updateMsg);
			return;
		}
		
		try
		{
			// The "idx" field must hold a Long, otherwise the cast throws and the exception
			// reaches receiveUpdates.
			long idx = ((Long)updateMsg.get("idx").getValue()).longValue();
			// A false result means the idx was not above the agent's stored index, for example row
			// idx 12 or 10 against an agent at 12, and the agent's info is left unchanged.
			if (agent.setInfo(idx, updateMsg) == true)
			{
				LOG.log(Level.FINER, "Update for subcore: " + m_subcoreDetail.uniqueId + ", MRV: " + agentName +
				", Update IDX: " + idx + ", data: " + updateMsg);				
			}
			else
			{
				LOG.log(Level.WARNING, "Ignoring update for subcore: " + m_subcoreDetail.uniqueId +
				", MRV: " + agentName + ", data: " + updateMsg + ", Update IDX: " + 
				idx + ", Agent IDX:" + agent.getIdx());
			}
		}
		catch (BaseItemException x)
		{
			LOG.log(Level.SEVERE, "ViewerAgentFactory: error while receiving updates, " +
			"Datasource: " + m_subcoreDetail.datasource.getName() + 
			", SubCore: " + m_subcoreDetail.subsourceId + ", reason: " + x.getMessage());
		}
	}
	
	//returns the ViewerAgent mapped to the MRV key, creates if one does not already exist
	//returns null if the agent could not be created
	private ViewerAgent X_getAgent (String mrvKey) throws Exception
	{
		ViewerAgent agent = (ViewerAgent)m_agents.get(mrvKey);
		if (agent == null)
		{
			LOG.log(Level.FINER, "First occurance for MRV: " + mrvKey);
			
			//this is the first time the agent has been used
			agent = (ViewerAgent)AgentFactory.createAgent(m_subcoreDetail.uniqueId);
			if (agent != null)
			{
				// Initialised before it is stored, so if initialise throws the agent is not cached
				// and the exception ends the batch in receiveUpdates.
				agent.initialise(mrvKey, m_agentMgr, null);	//no configuration
				m_agents.put(mrvKey, agent);
			}
		}
		
		return agent;
	}
	
	public void destroy()
	{
		//delete all agents
		m_agents.clear();
	}
	
	public SubCoreDetail getSubcoreDetail()
	{
		return m_subcoreDetail;
	}
}
