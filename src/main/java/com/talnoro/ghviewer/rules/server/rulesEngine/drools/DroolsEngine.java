/*
 * Builds one Drools working memory from the engine configuration text and feeds agent updates into
 * it. P_initialise must run first, since it alone sets the working memory that update uses. Each
 * DroolsInfo made by P_createInfoItem keeps its own fact handle and calls back into the engine's
 * update. That call is synchronized on the engine, so all infos share one working memory without
 * interleaving their assert, modify and fire steps. Rule loading failures are logged with their
 * stack trace and rethrown as BaseEngineException carrying only the message text.
 */
package com.talnoro.ghviewer.rules.server.rulesEngine.drools;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngineException;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseInfo;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.drools.FactException;
import org.drools.FactHandle;
import org.drools.RuleBaseBuilder;
import org.drools.WorkingMemory;
import org.drools.io.RuleSetReader;
import org.drools.rule.RuleSet;
import org.drools.spi.RuleBaseContext;

/**
 * Rules engine running the Drools 2.x rule set that the rules editor stores in rulesconfig.engine
 * (see GHDroolsFormatter), as last loaded by GHRuleConfigLoader. Each agent is one fact of the
 * working memory: asserted at its first setInfo, modified at each later one, then the rules fire.
 */
public class DroolsEngine extends BaseEngine
{
    /** RuleBaseContext entry naming the class loader of the classes that the rules use */
    private static final String SMF_CLASS_LOADER = "smf-classLoader";

    private static final Logger LOG = Logger.getLogger("RulesServer.DroolsEngine");

    private WorkingMemory m_workingMemory;

    protected void P_initialise(Config p_config) throws BaseEngineException
    {
        // the rules name the agent classes that AgentFactory compiled and loads itself
        RuleBaseContext context = new RuleBaseContext();
        context.put(SMF_CLASS_LOADER, AgentFactory.getClassLoader());
        try
        {
            // The rule text is parsed with the same context that later builds the rule base, so
            // both resolve rule classes through the agent class loader.
            RuleSet ruleSet = new RuleSetReader(context).read(new StringReader(GHRuleConfigLoader.getEngineConfig()));
            RuleBaseBuilder builder = new RuleBaseBuilder(context);
            builder.addRuleSet(ruleSet);
            // One working memory serves every agent for the engine's lifetime; only the working
            // memory, not the rule base, is kept.
            m_workingMemory = builder.build().newWorkingMemory();
            LOG.log(Level.INFO, "Loaded rule set '" + ruleSet.getName() + "' with " + ruleSet.getRules().length + " rules");
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Failed to load the rule set", e);
            // BaseEngineException gets only the text of e, so the stack trace survives only in the
            // log entry written just above.
            throw new BaseEngineException("Failed to load the rule set, reason: " + e);
        }
    }

    protected BaseInfo P_createInfoItem(String p_name)
    {
        // The name is not used; every info item is bound to this engine so its updates reach the
        // shared working memory.
        return new DroolsInfo(this);
    }

    /**
     * Asserts the fact when it has no handle yet, otherwise modifies it, then fires the rules.
     * @return the fact's handle.
     */
    synchronized FactHandle update(FactHandle p_handle, Object p_fact) throws FactException
    {
        FactHandle handle = p_handle;
        if (handle == null)
        {
            // The returned handle identifies the fact from now on; the caller must pass it back on
            // later updates, or the same agent would be asserted as a second fact.
            handle = m_workingMemory.assertObject(p_fact);
        }
        else
        {
            m_workingMemory.modifyObject(handle, p_fact);
        }
        // Rules fire after every single assert or modify, inside the same lock, so each update
        // sees the consequences of the previous one.
        m_workingMemory.fireAllRules();
        return handle;
    }
}
