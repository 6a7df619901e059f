/*
 * Agent managers pass the children of the configuration's "agents" node on to a further hook,
 * which subclasses implement in place of the two-argument one.
 */
package com.talnoro.ghviewer.rules.server.managers.agent;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.managers.BaseMgr;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;

import java.util.Iterator;

public abstract class BaseAgentMgr extends
		BaseMgr
{
	private static String CONFIG_AGENTS = "agents";

	protected  void P_initialise(BaseEngine p_engine, Config p_config)
			throws BaseMgrException
	{
		Iterator agents = null;
		Config agentsConfig = p_config.getChild(CONFIG_AGENTS);
		// With no agents node the hook receives a null iterator rather than an empty one.
		if (agentsConfig != null) {
			agents = agentsConfig.getChildren_iterator();
		}

		P_initialise(p_engine, p_config, agents );

	}

	protected abstract void P_initialise(BaseEngine p_engine, Config p_config,
			Iterator p_agents) throws BaseMgrException;

}
