/*
 * Models a rule: a name, a description, a disabled flag, two clear-time settings and four ordered
 * lists of trigger conditions, trigger actions, clear conditions and clear actions, plus contexts
 * used to seed conditions. A rule starts empty, from a name and description, or from a Config
 * through restoreState. restoreState resets the rule and then branches on the stored version:
 * version 1 reads one condition set and one action set as the trigger lists and derives clear
 * conditions by negation, while version 2 reads all four lists directly. saveState always writes
 * version 2, so a version 1 rule becomes version 2 once it is saved.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;

import java.util.Iterator;
import java.util.Vector;

public class GHRule implements Cloneable {
    /**
     * Key of the integer that restoreState branches on; saveState always writes VERSION_2 under
     * it.
     */
    public static final String  CONFIG_VERSION                = "version";
    public static final String  CONFIG_RULE                       = "rule";
    public static final String  CONFIG_NAME                       = "name";
    public static final String  CONFIG_IS_DISABLED                = "isDisabled";
    /**
     * The stored key names differ from the constant names: the flag is written as
     * hasClearRuleLastTriggered and the time as clearRuleTriggerTime.
     */
    public static final String  CONFIG_HAS_AUTO_CLEAR_TIME        = "hasClearRuleLastTriggerTime";
    public static final String  CONFIG_AUTO_CLEAR_TIME            = "clearRuleTriggerTime";
    public static final String  CONFIG_DESCRIPTION                = "description";
    public static final String  CONFIG_TRIGGER_CONDITIONS         = "triggerConditions";
    public static final String  CONFIG_TRIGGER_ACTIONS            = "triggerActions";
    public static final String  CONFIG_CLEAR_CONDITIONS           = "clearConditions";
    public static final String  CONFIG_CLEAR_ACTIONS              = "clearActions";
    
    /**
     * Section names read only by setFromConfigV1; saveState never writes them.
     */
    public static final String  CONFIG_CONDITION_SET_V1              = "conditionSet";
    public static final String  CONFIG_ACTION_SET_V1                 = "actionSet";
    
    private static final int    VERSION_1 = 1;
    private static final int    VERSION_2 = 2;
    
	private String                  m_name = "";
	private String                  m_description  = "";
	private boolean                 m_isDisabled   = false;
	private Vector<GHRuleCondition> m_triggerConditions = new Vector<GHRuleCondition>();
	private Vector<GHRuleAction>    m_triggerActions    = new Vector<GHRuleAction>();
	private Vector<GHRuleCondition> m_clearConditions   = new Vector<GHRuleCondition>();
	private Vector<GHRuleAction>    m_clearActions      = new Vector<GHRuleAction>();
	/**
	 * clone copies the contexts, but saveState never writes them and restoreState never reads
	 * them, so they exist only in memory. While any are present, addTriggerCondition uses them to
	 * add extra conditions.
	 */
	private Vector<GHRuleContext>   m_contexts          = new Vector<GHRuleContext>();

	/**
	 * The clear time is kept as text, "0" by default, and goes to and from the Config unchanged.
	 */
	private String                  m_lastTriggerClearTime = "0";
	private boolean                 m_clearRuleLastTriggered = false;
	
	
	public GHRule() {
		setName("");
		setDescription("");
	}

    public GHRule( String p_name, String p_description ) {
        setName( p_name );
        setDescription( p_description );
    }

    public GHRule( Config p_config ) { restoreState(p_config); }

    /**
     * Builds a copy with new strings, and fills its lists with a clone of each context, condition
     * and action, so the copy's lists hold separate element objects.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
        final GHRule clonedRule = new GHRule();
        clonedRule.m_description  = new String(m_description);
        clonedRule.m_name         = new String(m_name);
        clonedRule.m_isDisabled   = m_isDisabled;
        clonedRule.m_clearRuleLastTriggered = m_clearRuleLastTriggered;
        clonedRule.m_lastTriggerClearTime = new String(m_lastTriggerClearTime);
        
        for ( GHRuleContext context: m_contexts )
            clonedRule.m_contexts.add( (GHRuleContext)context.clone() );
        
        for ( GHRuleCondition condition: m_triggerConditions )
            clonedRule.m_triggerConditions.add( (GHRuleCondition)condition.clone() );
        
        for ( GHRuleAction action: m_triggerActions )
            clonedRule.m_triggerActions.add( (GHRuleAction)action.clone() );
        
        for ( GHRuleCondition condition: m_clearConditions )
            clonedRule.m_clearConditions.add( (GHRuleCondition)condition.clone() );
        
        for ( GHRuleAction action: m_clearActions )
            clonedRule.m_clearActions.add( (GHRuleAction)action.clone() );
        
        return clonedRule;
	}
	
	public void restoreState( Config p_config ) {
	    // Reset comes first so that a loader stopping partway, or an unknown version, leaves
	    // cleared lists rather than old entries mixed with new ones.
	    reset();

	    // A missing version yields -1 and falls to the default branch, so the rule stays as reset
	    // left it, with an empty name, an empty description and empty lists.
	    final int version = p_config.getInt(CONFIG_VERSION, -1);
        
	    switch(version) {
	    case VERSION_1: setFromConfigV1(p_config); break;
	    case VERSION_2: setFromConfigV2(p_config); break;
	    default: break;
	    }
	}
	    
	private void setFromConfigV1( Config p_config ) {
	    // Any NullPointerException during loading is swallowed, so loading stops at that point and
	    // the rule keeps the values and list entries read before it.
	    try { 
	        setName( p_config.getString(CONFIG_NAME) ); 
	        setDescription( p_config.getString(CONFIG_DESCRIPTION) );
	        setIsDisabled( p_config.getBoolean(CONFIG_IS_DISABLED, false) );
	        
	        setHasClearRuleLastTriggered(p_config.getBoolean(CONFIG_HAS_AUTO_CLEAR_TIME, false));
            setClearRuleTime(p_config.getString(CONFIG_AUTO_CLEAR_TIME, "0"));
	        
	        // In version 1 the single condition set and action set become the trigger lists; no
	        // clear lists are stored, so the clear conditions are derived at the end.
	        Config conditionSet = p_config.getChild( CONFIG_CONDITION_SET_V1 );
	        Iterator configs = conditionSet.getChildren_iterator();
	        while( configs.hasNext() ) {
	            GHRuleCondition condition = new GHRuleCondition( (Config)configs.next() );
	            m_triggerConditions.add(condition);
	        }
	        
	        Config actionSet = p_config.getChild( CONFIG_ACTION_SET_V1 );
	        configs = actionSet.getChildren_iterator();
	        while( configs.hasNext() ) {
	            GHRuleAction action = new GHRuleAction( (Config)configs.next() );
	            m_triggerActions.add(action);
	        }
		    generateClearConditionsFromTrigger();
	    }
	    catch( NullPointerException nullPointerException ) {}
	}
	
    /**
     * This method will generate clear conditions from the existing trigger conditions 
     * by negating them (like opposites).  This method is ONLY applicable when importing from 
     * version 1 configs where we do not have any recovery configurations
     */
    public void generateClearConditionsFromTrigger()
    {
        // Appends to the clear list without emptying it first, so calling this twice adds each
        // negated condition twice; the version 1 loader calls it once, right after reset.
        for(GHRuleCondition condition : m_triggerConditions)
        {            
            // Each clone gets its negation flag flipped. A trigger condition "load > 90" with
            // isNot false yields a clear condition with isNot true, which getConditionCode renders
            // with a leading "!". Identifier conditions are skipped and get no clear counterpart.
            GHRuleCondition newCondition = (GHRuleCondition)condition.clone();
            if (newCondition.getIsIdentifier() == false)
            {
    			boolean isNot = newCondition.isNotSet();
				newCondition.setIsNot(!isNot);
                addClearCondition(newCondition);
            }
        }        
    }
    
	/**
	 * This method will generate clear actions from the existing trigger actions 
	 * (excluding alerts).
	 */
	public void generateClearActionsFromTrigger()
	{
		for(GHRuleAction action : m_triggerActions)
        {
            // Actions whose type equals "Alert" in any letter case are left out. All others are
            // cloned and appended in order, again without emptying the existing clear actions.
            if (action.getActionType().equalsIgnoreCase("Alert") == false)
            {
                GHRuleAction newAction = (GHRuleAction)action.clone();
                addClearAction(newAction);
            }
        }
	}
	
    /**
     * Reads the four sections in a fixed order, with the same NullPointerException handling as the
     * version 1 loader, so a failure in a later section keeps the lists loaded before it.
     */
    private void setFromConfigV2( Config p_config ) {
        try { 
            setName( p_config.getString(CONFIG_NAME) ); 
            setDescription( p_config.getString(CONFIG_DESCRIPTION) );
            setIsDisabled( p_config.getBoolean(CONFIG_IS_DISABLED, false) );
            
            setHasClearRuleLastTriggered(p_config.getBoolean(CONFIG_HAS_AUTO_CLEAR_TIME, false));
            setClearRuleTime(p_config.getString(CONFIG_AUTO_CLEAR_TIME, "0"));
            
            Config config = p_config.getChild( CONFIG_TRIGGER_CONDITIONS );
            Iterator itr = config.getChildren_iterator();
            while(itr.hasNext()) {
                GHRuleCondition condition = new GHRuleCondition( (Config)itr.next() );
                m_triggerConditions.add(condition);
            }
            
            config = p_config.getChild( CONFIG_TRIGGER_ACTIONS );
            itr = config.getChildren_iterator();
            while(itr.hasNext()) {
                GHRuleAction action = new GHRuleAction( (Config)itr.next() );
                m_triggerActions.add(action);
            }
            
            config = p_config.getChild( CONFIG_CLEAR_CONDITIONS );
            itr = config.getChildren_iterator();
            while(itr.hasNext()) {
                GHRuleCondition condition = new GHRuleCondition( (Config)itr.next() );
                m_clearConditions.add(condition);
            }
            
            config = p_config.getChild( CONFIG_CLEAR_ACTIONS );
            itr = config.getChildren_iterator();
            while(itr.hasNext()) {
                GHRuleAction action = new GHRuleAction( (Config)itr.next() );
                m_clearActions.add(action);
            }
        }
        catch( NullPointerException nullPointerException ) {}
    }
	
	
	/**
	 * Writes version 2 output whatever version the rule was loaded from.
	 */
	public Config saveState() {
		return X_getAsConfigV2();
	}
	
    /**
     * Builds a new rule element holding the scalar fields and four child sections. Each section is
     * filled with the saveState output of its list's elements, in list order.
     */
    public Config X_getAsConfigV2() {
        final Config config = new SimpleXMLConfig();
        config.setName(CONFIG_RULE);
        config.set(CONFIG_VERSION, VERSION_2);
        
        config.set(CONFIG_NAME, m_name );
        config.set(CONFIG_DESCRIPTION, m_description );
        config.set(CONFIG_IS_DISABLED, m_isDisabled );
        
        config.set(CONFIG_HAS_AUTO_CLEAR_TIME, m_clearRuleLastTriggered );
        config.set(CONFIG_AUTO_CLEAR_TIME, m_lastTriggerClearTime );
        
        Config conditionSet = new SimpleXMLConfig();
        conditionSet.setName( CONFIG_TRIGGER_CONDITIONS );
        for ( GHRuleCondition condition: m_triggerConditions )
            conditionSet.addChild( condition.saveState() );
        config.addChild( conditionSet );
        
        Config actionSet = new SimpleXMLConfig();
        actionSet.setName( CONFIG_TRIGGER_ACTIONS );
        for ( GHRuleAction action: m_triggerActions )
            actionSet.addChild( action.saveState() );
        config.addChild( actionSet );
        	         
        conditionSet = new SimpleXMLConfig();
        conditionSet.setName( CONFIG_CLEAR_CONDITIONS );
        for ( GHRuleCondition condition: m_clearConditions )
            conditionSet.addChild( condition.saveState() );
        config.addChild( conditionSet );
        
        actionSet = new SimpleXMLConfig();
        actionSet.setName( CONFIG_CLEAR_ACTIONS );
        for ( GHRuleAction action: m_clearActions )
            actionSet.addChild( action.saveState() );
        config.addChild( actionSet );
        	         
        return config;
    }


    /**
    * Reset rule
    */
    public void reset() {
        // Clears the name, the description and all five lists; the disabled flag and the two
        // clear-time fields keep their values.
        setName("");
        setDescription("");

        m_triggerConditions.clear();
        m_triggerActions.clear();
        
        m_clearConditions.clear();
        m_clearActions.clear();
        
        m_contexts.clear();
    }
	
    /**
    * Get and set disabled status
    */
    public boolean isDisabled() { return m_isDisabled; }
    public void  setIsDisabled(boolean p_isDisabled) { m_isDisabled = p_isDisabled; }
    
    /**
    * Get and set name info
    */
	public String getName() { return m_name; }
	public void   setName( String p_name ) { m_name  = p_name;}

	public String getDescription() { return m_description; }
	public void   setDescription( String p_description  ) { m_description = p_description;  }

	/**
	 * Returns the live Vector, so conditions added through it skip the context handling in
	 * addTriggerCondition.
	 */
	public Vector<GHRuleCondition> getTriggerConditions() { return m_triggerConditions; }
	
	/**
	 * An index of -1 is ignored; any other out-of-range index makes Vector.remove throw
	 * ArrayIndexOutOfBoundsException. The other delete methods follow the same rule.
	 */
	public void deleteTriggerCondition( int p_index ) {
		if ( p_index != -1 )
			m_triggerConditions.remove( p_index  );
	}
	
    /**
     * When contexts exist and no current trigger condition uses the new condition's subsource
     * (compared ignoring case), context conditions for that subsource are appended before the new
     * one. Example: with one context on counter "cpu" and a subsource whose plugin offers "CPU"
     * and "disk", the first condition for that subsource adds the context's condition and then
     * itself; a second condition for it adds only itself.
     */
    public void addTriggerCondition(final GHRuleCondition p_condition ) {
        if ( m_contexts.size() > 0 ) {
            final String subSource    = p_condition.getSubsourceIdName();
            boolean    isReferenced = false;
            
            for ( GHRuleCondition condition: m_triggerConditions ) {
                if ( subSource.equalsIgnoreCase( condition.getSubsourceIdName() ) ) {
                    isReferenced = true;
                    break;
                }
            }
            
            if ( ! isReferenced )
                X_addContextConditions( subSource );
        }
        
        m_triggerConditions.add(p_condition);
    }
    
	/**
	 * Replaces in place without the context check that addTriggerCondition does; Vector.set throws
	 * ArrayIndexOutOfBoundsException for an index outside the list.
	 */
	public void updateTriggerCondition( GHRuleCondition p_condition, int p_index ) {
		m_triggerConditions.set( p_index, p_condition );
	}
	
    /**
     * Looks up the subsource's plugin through the editor's static plugin enumerator. For each
     * context in order, it adds one condition when the context's counter id matches any of the
     * plugin's counters, ignoring case. The break stops after the first match, so each context
     * adds at most one condition.
     */
    private void X_addContextConditions( final String p_subSourceId  ) {
        final DatasourceBrowserInfo plugin                = GHRulesEditor.getPluginEnumerator().getSubsourceConditionPlugin(p_subSourceId);
        final Object[]                counters      = plugin.getCounters( p_subSourceId ).toArray();
        final int                     numCounters = counters.length;

        for ( GHRuleContext context: m_contexts ) {
            String contextCounter = (context).getCounterId();
            for ( int i=0; i < numCounters; i++ ) {
                if ( contextCounter.equalsIgnoreCase( ((ICounter)counters[i]).getId() ) ) {
                    GHRuleCondition condition = context.createCondition( p_subSourceId );
                    m_triggerConditions.add( condition );
                    break;
                }
            }
        }
    }
    
	public Vector<GHRuleAction> getTriggerActions() { return m_triggerActions; }
	
	public void deleteTriggerAction( int p_index ) {
		if ( p_index != -1 )
			m_triggerActions.remove( p_index  );
	}
	
	public void addTriggerAction( GHRuleAction p_action ) {
		m_triggerActions.add( p_action );
	}
	
	public void updateTriggerAction( GHRuleAction p_action, int p_index ) {
		m_triggerActions.set( p_index, p_action );
	}
	
	public Vector<GHRuleCondition> getClearConditions() { return m_clearConditions; }
	
	public void deleteClearCondition( int p_index ) {
		if ( p_index != -1 )
			m_clearConditions.remove( p_index  );
	}
	
	public void addClearCondition(GHRuleCondition p_condition ) {
		m_clearConditions.add(p_condition);
	}
	
	public void updateClearCondition( GHRuleCondition p_condition, int p_index ) {
		m_clearConditions.set( p_index, p_condition );
	}

	public Vector<GHRuleAction> getClearActions() { return m_clearActions; }
	
	public void addClearAction( GHRuleAction p_action ) {
		m_clearActions.add( p_action );
	}
	
	public void updateClearAction( GHRuleAction p_action, int p_index ) {
		m_clearActions.set( p_index, p_action );
	}
	
	public void deleteClearAction( int p_index ) {
		if ( p_index != -1 )
			m_clearActions.remove( p_index  );
	}
	
	/**
	 * Returns the live context list, without a type parameter.
	 */
	public Vector getContexts() { return m_contexts; } 
	
	public void addContext( GHRuleContext p_context ) { m_contexts.add(p_context); }
	
	/**
	 * Stored and saved as given; nothing in this class acts on these two values.
	 */
	public void setHasClearRuleLastTriggered( boolean p_clearRuleTriggered ) { m_clearRuleLastTriggered = p_clearRuleTriggered; }
	public boolean hasClearRuleLastTriggered() { return m_clearRuleLastTriggered; }
	public String getClearRuleTime() {return m_lastTriggerClearTime; }
	public void setClearRuleTime(String p_clearTime) {m_lastTriggerClearTime = p_clearTime; }
}
