/*
 * Holds a manager's name, rules engine and logger and runs the subclass hooks; initialise stores
 * these before P_initialise, so the hook and its items can already use getBaseEngine and LOG.
 */
package com.talnoro.ghviewer.rules.server.managers;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;

import java.util.logging.Logger;

public abstract class BaseMgr {
    
    private String m_name; 
    private BaseEngine m_engine;
    private boolean m_initialised = false;
		
    protected Logger LOG = null;
    
	public BaseEngine getBaseEngine() {
		return m_engine;
	}
	
	public void initialise(BaseEngine p_engine, String p_name,  Config p_config) 
		throws BaseMgrException 
	{
		m_name = p_name;
		m_engine = p_engine;
		LOG = Logger.getLogger("BaseMgr." + m_name);
		P_initialise(p_engine, p_config);
		// Set only after the hook succeeds, so uninitialise skips P_uninitialise when setup threw.
		m_initialised = true;
	}
	
	protected abstract void P_initialise(BaseEngine p_engine, Config p_config) 
		throws BaseMgrException;
	
	public void uninitialise() {
		if (!m_initialised) {
			return;
		}
		P_uninitialise();
		m_initialised = false;
	}
	
	protected abstract void P_uninitialise();

}
