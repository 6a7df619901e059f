/*
 * Describes one rule action: a type that selects an IAction plugin, a description, a
 * plugin-specific Config, and three integers (maxPerforms, minTriggerTrips, escalationPeriod) that
 * are stored and saved but not interpreted here. It is loaded from and saved to a Config element
 * named action. Display text and generated code come from the plugin for the type, found through
 * the editor's static plugin enumerator, which is given the stored action config.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;

public class GHRuleAction implements Cloneable {
    private static final String CONFIG_VERSION          = "version";
    private static final String CONFIG_ACTION           = "action";
    private static final String CONFIG_DESCRIPTION     = "description";
    private static final String CONFIG_ACTION_TYPE     = "type";
    private static final String CONFIG_ACTION_CONFIG   = "actionConfig";
    private static final String CONFIG_MAX_PERFORMS    = "maxPerforms";
    private static final String CONFIG_MIN_TRIGGER_TRIPS = "minTriggerTrips";
    private static final String CONFIG_ESCALATION_PERIOD = "escalationPeriod";
    
    private static final int    VERSION_1 = 1;
    /**
     * saveState writes this version, but restoreState does not read it.
     */
    private static final int    CONFIG_PREF_VERSION = VERSION_1;
    
    private String      DEFAULT_DESCRIPTION = "No Description";
    private String      m_description  = "";
    private String      m_actionType   = "";
    /**
     * Held by reference: restoreActionState stores the given object and saveActionState returns
     * that same object. Only clone makes a separate copy.
     */
    private Config      m_actionConfig = null;
    private int         m_maxPerformTimes;
    private int         m_minTriggerTrips;
    private int         m_escalationPeriod;
    
    public GHRuleAction() {
    }

    public GHRuleAction(final String p_description, final String p_actionType, final Config     p_config, 
                        final int    p_maxPerformTimes, final int p_minTriggerTrips, final int p_escalationPeriod ) {
        setDescription(p_description);
        setActionType( p_actionType );
        restoreActionState(p_config);
        setMaxPerformTimes(p_maxPerformTimes);
        setMinTriggerTrips(p_minTriggerTrips);
        setEscalationPeriod(p_escalationPeriod);
    }
    
    public GHRuleAction(final Config p_config) {
        restoreState( p_config );
    }
    
    @Override
    public Object clone()  {
        // copyTo fills a new SimpleXMLConfig, so the clone holds its own action config object; a
        // null config stays null.
        final GHRuleAction clone = new GHRuleAction();
        clone.m_description = new String(m_description);
        clone.m_actionType  = new String(m_actionType);
        clone.m_escalationPeriod = m_escalationPeriod;
        clone.m_maxPerformTimes  = m_maxPerformTimes;
        clone.m_minTriggerTrips  = m_minTriggerTrips;
        if (m_actionConfig != null)
            m_actionConfig.copyTo( (clone.m_actionConfig = new SimpleXMLConfig()) );
        return clone;
    }
    
    
    
    public void restoreState( Config p_config ) {
        // The description passes through setDescription, so a null or empty value becomes "No
        // Description".
        setDescription(p_config.getString(CONFIG_DESCRIPTION));
        setActionType(p_config.getString(CONFIG_ACTION_TYPE));
        restoreActionState(p_config.getChild(CONFIG_ACTION_CONFIG));
        // Defaults for missing keys are -1 for maxPerforms and 0 for the other two, while the
        // no-argument constructor leaves all three at 0.
        setMaxPerformTimes(p_config.getInt(CONFIG_MAX_PERFORMS, -1));
        setMinTriggerTrips(p_config.getInt(CONFIG_MIN_TRIGGER_TRIPS, 0));
        setEscalationPeriod(p_config.getInt(CONFIG_ESCALATION_PERIOD, 0));
    }
    
    public Config saveState() {
        final SimpleXMLConfig config = new SimpleXMLConfig();
        config.setName( CONFIG_ACTION );
        config.set(CONFIG_VERSION,     CONFIG_PREF_VERSION);
        config.set(CONFIG_DESCRIPTION, m_description);
        config.set(CONFIG_ACTION_TYPE, m_actionType);
        config.set(CONFIG_MAX_PERFORMS, m_maxPerformTimes);
        config.set(CONFIG_MIN_TRIGGER_TRIPS, m_minTriggerTrips);
        config.set(CONFIG_ESCALATION_PERIOD, m_escalationPeriod);
        
        // A null action config is replaced by an empty one that stays on this action, so saving
        // changes the action.
        if (m_actionConfig == null) {
        	m_actionConfig = new SimpleXMLConfig();
        }
        
        // The held object itself is renamed and passed to addChild, so the new name also applies
        // to the config this action keeps.
        m_actionConfig.setName( CONFIG_ACTION_CONFIG ); 
        config.addChild( m_actionConfig );

        return config;
    }
    
    /**
    * Set/get description.
    */
    public void setDescription( String p_description ) {
        // Null or empty text becomes DEFAULT_DESCRIPTION; text made only of spaces is kept.
        if ( p_description == null || p_description.equalsIgnoreCase("") )
            m_description = DEFAULT_DESCRIPTION;
        else
            m_description = p_description;
    }
    
    public void setActionType( String p_actionType ) { m_actionType = p_actionType; }
    
    public void restoreActionState( Config  p_config ) {
        m_actionConfig = p_config;
    }
    
    public String getActionType() { return m_actionType; }
    
    public Config saveActionState() {
        return m_actionConfig;
    }
    
    public void setMaxPerformTimes(int p_maxPerformTimes) { m_maxPerformTimes = p_maxPerformTimes; }
    public void setMinTriggerTrips(int p_minTriggerTrips) { m_minTriggerTrips = p_minTriggerTrips; }
    public void setEscalationPeriod(int p_escalationPeriod) {m_escalationPeriod = p_escalationPeriod; }
    
    public int getMaxPerformTimes() {return m_maxPerformTimes; }
    public int getMinTriggerTrips() { return m_minTriggerTrips; }
    public int getEscalationPeriod() { return m_escalationPeriod; }
    
    
    @Override
    public String toString() {
        // With no plugin for type Alert this gives "( PLUGIN ERROR ) Alert"; otherwise it gives "(
        // Alert ) " followed by the plugin's description of the action config.
        final IAction plugin = GHRulesEditor.getPluginEnumerator().getActionPlugin( m_actionType );
        if (plugin == null)
            return new StringBuilder("( PLUGIN ERROR ) ").append(m_actionType).toString();
        
        return new StringBuilder("( ").append(m_actionType).append(" ) ").append(plugin.describeAction(m_actionConfig)).toString();
    }
    
    public void getActionCode( int newLineIndent, StringBuffer buffer ) {
        buffer.append( "\n" );
        X_addIndent( newLineIndent, buffer );
        buffer.append( new StringBuilder("/*").append(m_description).append("*/").toString() );
        
        final IAction plugin = GHRulesEditor.getPluginEnumerator().getActionPlugin( m_actionType );
        if (plugin == null)
            throw new IllegalStateException( "No plugin for action type: " + m_actionType );
        buffer.append( "\n" );
        plugin.getActionCode( m_actionConfig, buffer );
    }
    
    private void X_addIndent( int newLineIndent, StringBuffer buffer ) {
        for ( int i=0; i < newLineIndent; i++ )
            buffer.append( "  " );
    }
}
