/*
 * Creates one trigger-control agent for each enabled rule known to the rule config loader, then
 * starts a timer that, every five seconds after a five-second delay, asks each listed agent to
 * auto-clear its expired triggers. Agents receive this manager, whose engine is already set, and
 * their rule's saved state as configuration; the agents iterator and engine argument go unused.
 * Stopping the manager cancels the timer.
 */
package com.talnoro.ghviewer.rules.server.managers.agent.triggerControl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.server.managers.BaseItemException;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.managers.agent.BaseAgentMgr;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;

import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A manager that creates several agents.
 *
 */
public class TriggerControlAgentMgr extends BaseAgentMgr
{
	private Vector m_agents;
	private Timer m_timer;
	private static final long TIMER_SCHEDULER_DELAY = 5000;
	private static final long TIMER_SCHEDULER_PERIOD = 5000;
	
	protected void P_initialise(BaseEngine p_engine, Config p_config, Iterator p_agents)
			throws BaseMgrException
	{
		LOG.log(Level.INFO, "Initialising TriggerControlAgentMgr...");
		
		// Agents are created before the timer starts, so X_schedule never sees a null list.
		X_createAgents();
		X_createTimerScheduler();
		
		LOG.log(Level.INFO, "Completed initialising TriggerControlAgentMgr");
	}
	
	private void X_createTimerScheduler()
	{
		// The timer runs tasks on its own background thread, which is not a daemon, so it keeps
		// running until cancelled.
		m_timer = new Timer();
		m_timer.schedule(new TimerHandler(this), TIMER_SCHEDULER_DELAY, TIMER_SCHEDULER_PERIOD);
	}
	
	private void X_createAgents()
		throws BaseMgrException
	{
		LOG.log(Level.INFO, "Creating TriggerControlAgents...");
		m_agents = new Vector();
		
		//for each rule
		Collection ruleNames = GHRuleConfigLoader.getDefinedRuleNames();
		for (Iterator itrRuleNames = ruleNames.iterator(); itrRuleNames.hasNext(); ) {
			String  ruleName = (String)itrRuleNames.next();
			GHRule rule = GHRuleConfigLoader.getRule(ruleName);
			
			if (rule.isDisabled()) {
				continue;
			}
			
			LOG.log(Level.INFO, "Creating TriggerControlAgent for rule: " + ruleName);
			TriggerControlAgent agent = new TriggerControlAgent();

			try {
				Config ruleConfig = rule.saveState();
				agent.initialise(ruleName, this, ruleConfig);
				m_agents.add(agent);
			} catch (BaseItemException e) {
				LOG.log(Level.SEVERE, "Failed to initialise TriggerControlAgent - " + e.getMessage());
			}
		}
	}

	/**
	 * Stops the scheduled trigger checks.
	 */
	protected  void P_uninitialise()
	{
		m_timer.cancel();
	}
	
	protected class TimerHandler extends TimerTask
	{
		private final TriggerControlAgentMgr m_mgr;
	    
	    public TimerHandler(TriggerControlAgentMgr p_mgr)
	    {
	        m_mgr = p_mgr;
	    }
		
		public void run()
		{
			m_mgr.X_schedule();
		}

	}
	

	
	protected void X_schedule()
	{
		// One timestamp is shared by all agents in a pass, so each compares last-trigger times
		// against the same moment.
		long now = System.currentTimeMillis();
		
		Iterator iter = m_agents.iterator();
		while (iter.hasNext()) {
			TriggerControlAgent agent = (TriggerControlAgent)iter.next();
			agent.checkClearTrigger(now);
		}
	}
}
