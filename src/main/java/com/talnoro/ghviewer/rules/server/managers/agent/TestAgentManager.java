/*
 * Minimal agent manager that only logs its setup and teardown, ignoring the engine and the agent
 * configurations.
 */
package com.talnoro.ghviewer.rules.server.managers.agent;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestAgentManager extends
		BaseAgentMgr
{
	private static final String LOGGER_NAME = "RulesServer.TestAgentMgr";
	/**
	 * Shadows the inherited LOG; it is set in P_initialise, which BaseMgr runs before any call to
	 * P_uninitialise.
	 */
	private Logger LOG = null;
	
	protected void P_initialise(BaseEngine p_eng, Config p_config, Iterator p_agentConfigs)
			throws BaseMgrException
	{
		LOG = Logger.getLogger(LOGGER_NAME);
		LOG.log(Level.INFO, "Initialising TestAgentManager");
	}

	protected void P_uninitialise()
	{
		LOG.log(Level.INFO, "Uninitialising testAgentManager");
	}

}
