/*
 * Sets up a named item for a manager: initialise stores the name and manager, asks the manager's
 * rules engine for an info object, then runs the subclass hook P_initialise, clearing the
 * initialised flag again if the hook throws. setInfo stores the given object and registers this
 * item with that info object, and only works once initialise has got that far.
 */
package com.talnoro.ghviewer.rules.server.managers;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngineException;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseInfo;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseInfoException;

import java.util.logging.Logger;

public abstract  class BaseItem
{
	private String m_name = "UNKNOWN";
	private boolean m_initialised = false;
	private BaseInfo m_baseInfo;
	private Object m_theInfo;
	
	// -- common members --//
	protected BaseMgr m_agentMgr;
	protected Logger LOG = null;
    
    public BaseItem()
    {
    }

	public void initialise(String p_name, BaseMgr p_agentMgr, Config p_config)
		throws BaseItemException
	{
		m_name = p_name;
		m_agentMgr = p_agentMgr;
		LOG = Logger.getLogger(m_agentMgr + "." + m_name);
		
		try {
			m_baseInfo = m_agentMgr.getBaseEngine().createInfoItem(m_name);
		} catch (BaseEngineException e) {
			throw new BaseItemException("Failed to create BaseInfo object for BaseItem: " + m_name);
		}
		// Set before the hook runs, so a hook that calls setInfo, as the trigger-control agent
		// does, passes the initialised check.
		m_initialised = true;
		
		try {
			P_initialise(p_config);
		} catch (BaseItemException e) {
			m_initialised = false;
			throw e;
		}
	}

	public void setInfo(Object p_info)
		throws BaseItemException
	{
		m_theInfo = p_info;
		
		// The object stays stored even when this check throws.
		if (m_initialised == false) {
			throw new BaseItemException("BaseItem has not been initialised: " + m_name);
		}
		
		try {
			m_baseInfo.setItem(this);
		} catch (BaseInfoException e) {
			throw new BaseItemException("BaseInfoException - setting object info for BaseItem: " + m_name + ", reason: " + e.getMessage());
		}
	}
	
	public String getName()
	{
		return m_name;
	}

	/**
	 * The object last given to setInfo; the rules read the agent's data through it.
	 */
	public Object getInfo()
	{
		return m_theInfo;
	}

	protected abstract void P_initialise(Config p_config)
		throws BaseItemException;
}
