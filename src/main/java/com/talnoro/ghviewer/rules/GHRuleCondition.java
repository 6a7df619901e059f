/*
 * Models one comparison in a rule: a counter id within a subsource, an operator ("==" by default),
 * a value, an identifier flag and a negation flag. It round-trips through a Config element named
 * condition. It renders itself as code or display text by asking the subsource's plugin, found
 * through the editor's static plugin enumerator. GHRule clones conditions and flips the negation
 * flag to derive clear conditions from trigger conditions.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;

public class GHRuleCondition implements Cloneable
{
    private static final String     CONFIG_VERSION       = "version";
    private static final String     CONFIG_CONDITION     = "condition";
    /**
     * Public keys shared with other code; the subsource name is stored under subSourceIdName.
     */
    public static final String     CONFIG_SUBCORE_DETAIL = "subSourceIdName";
    public static final String     CONFIG_COUNTER_ID     = "counterId";
    public static final String     CONFIG_OPERATOR       = "operator";
    public static final String     CONFIG_VALUE          = "value";
    public static final String     CONFIG_IS_IDENTIFIER  = "isIdentifier";
    public static final String     CONFIG_IS_NOT         = "isNot";
    
    private static final int        VERSION_2           = 2;
    /**
     * Written by saveState; restoreState reads every key the same way whatever version is stored.
     */
    private static final int        CONFIG_PREF_VERSION = VERSION_2;
    
    private String     m_counterId          = "";
    private String     m_operator           = "==";
    private String     m_value              = "";
    private String     m_subSourceIdName    = "";
    /**
     * Identifier conditions are skipped when GHRule derives clear conditions.
     */
    private boolean    m_isIdentifier       = false;
    
    
    // Negates the condition
    private boolean    m_isNot              = false;

    
    /**
    * Constructor 
    */
    public GHRuleCondition() {  }
    
    /**
     * Leaves the negation flag false; the six-argument constructor below sets it.
     */
    public GHRuleCondition(String p_subsource, String p_counterId, String p_operator, String p_value, boolean p_isIdentifier) 
    {
        setCounterId( p_counterId );
        setOperator( p_operator );
        setValue( p_value );
        setSubsourceIdName( p_subsource );
        setIsIdentifier( p_isIdentifier );
    }
    
    public GHRuleCondition(final Config p_config) {
        restoreState( p_config );
    }
    
    public GHRuleCondition(final String p_subsource, final String p_counterId, final String p_operator, final String p_value, 
                          final boolean p_isIdentifier, final boolean p_setNot) {
        this(p_subsource, p_counterId, p_operator, p_value, p_isIdentifier );
        setIsNot( p_setNot );
    }
    
    /**
    * Clone
    */
    @Override
    public Object clone() 
    {
        // Copies all six fields into a new instance, with new String copies of the four strings.
        final GHRuleCondition clone = new GHRuleCondition();
        clone.m_subSourceIdName = new String(m_subSourceIdName);
        clone.m_counterId       = new String(m_counterId);
        clone.m_operator        = new String(m_operator);
        clone.m_value           = new String(m_value);
        clone.m_isIdentifier    = m_isIdentifier;
        clone.m_isNot           = m_isNot;
        return clone;
    }

    /**
    * Load/save state
    * @param p_config - Contains state info
    */
    public void restoreState( Config p_config ) 
    {
        setSubsourceIdName( p_config.getString(CONFIG_SUBCORE_DETAIL) );
        setCounterId( p_config.getString(CONFIG_COUNTER_ID) );
        setOperator( p_config.getString(CONFIG_OPERATOR) );
        setValue( p_config.getString(CONFIG_VALUE) );
        // Missing boolean keys fall back to false.
        setIsIdentifier( p_config.getBoolean(CONFIG_IS_IDENTIFIER,false) );
        setIsNot( p_config.getBoolean(CONFIG_IS_NOT,false) );
    }
    
    public Config saveState() 
    {
        final SimpleXMLConfig config = new SimpleXMLConfig();
        config.setName( CONFIG_CONDITION );
        config.set( CONFIG_VERSION,         CONFIG_PREF_VERSION );
        config.set( CONFIG_SUBCORE_DETAIL, m_subSourceIdName );
        config.set( CONFIG_COUNTER_ID,     m_counterId );
        config.set( CONFIG_OPERATOR,       m_operator );
        config.set( CONFIG_VALUE,          m_value );
        config.set( CONFIG_IS_IDENTIFIER,  m_isIdentifier );
        config.set( CONFIG_IS_NOT,         m_isNot );
        return config;
    }
    
    /**
    * @return condition code
    */
    public String getConditionCode() {
        // The plugin receives only the counter id, the operator and the value in a new Config,
        // with the subsource name passed separately. Negation is applied here: if the plugin
        // returns C and isNot is true, the result is "!C". A missing plugin throws
        // IllegalStateException.
        final DatasourceBrowserInfo plugin = GHRulesEditor.getPluginEnumerator().getSubsourceConditionPlugin( m_subSourceIdName );
        if (plugin == null)
            throw new IllegalStateException( "No plugin for subsource: " + m_subSourceIdName );
        final Config config = new SimpleXMLConfig();
        config.setString( CONFIG_COUNTER_ID, m_counterId );
        config.setString( CONFIG_OPERATOR,   m_operator );
        config.setString( CONFIG_VALUE,      m_value );
        return new StringBuilder( isNotSet() ? "!" : "" ).append( plugin.getConditionCode(m_subSourceIdName, config) ).toString();
    }
    
    /**
    * Get value and counter information
    */
    public String  getValue()      { return m_value; }
    public String  getCounterId()  { return m_counterId; }
    
    /**
    * This method will get the counter name for the counter specified
    * by m_counterId.
    * 
    * @return - counter name
    */
    public String  getCounterName() 
    { 
        // Walks the plugin's display counters in order and returns the name of the first one whose
        // id matches m_counterId, ignoring case. With no plugin or no match it returns "(COUNTER
        // ERROR) " plus the id, for example "(COUNTER ERROR) cpu".
        final DatasourceBrowserInfo plugin = GHRulesEditor.getPluginEnumerator().getSubsourceConditionPlugin( m_subSourceIdName );
        
        // Ensure plugin exists
        if (plugin != null) {
            final Object[] displayCounters = plugin.getCountersForDisplay( m_subSourceIdName, CounterForDisplay.DISPLAY_NAME, 0 );
            for ( int i=0; i < displayCounters.length; i++) {
            	
                final ICounter counter = ((CounterForDisplay)displayCounters[i]).getCounter();
                
                if ( counter.getId().equalsIgnoreCase(m_counterId) ) {
                    return counter.getName();
                }
            }
        }
        
        return new StringBuilder( "(COUNTER ERROR) ").append(m_counterId).toString();
    }
    
    public String  getOperator()   { return m_operator; }  
    public boolean isNotSet()      { return m_isNot; }
    
    public void    setIsNot( boolean p_setNot )      { m_isNot = p_setNot; }
    public void    setSubsourceIdName(String p_subsourceIdName) { m_subSourceIdName = p_subsourceIdName; }
    public String  getSubsourceIdName() { return m_subSourceIdName; }
    public void    setValue( String p_value ) { m_value = p_value; }
    public void    setCounterId( String p_counterId )  { m_counterId = p_counterId; }
    public void    setIsIdentifier( boolean p_isIdentifier ) { m_isIdentifier = p_isIdentifier; }
    public boolean getIsIdentifier() { return m_isIdentifier; }
    
    /**
    * Sets the operator to be used for this GHRuleCondition.
    * 
    * @param p_operator - operator to use
    */
    public void  setOperator( String p_operator )   { m_operator = p_operator; }
    
    /**
    * @return String which describes the condition 
    */
    @Override
    public String toString()
    {
    	// An unknown subsource shows as "PLUGIN ERROR (name)".
    	final SubSourceId id = GHRulesEditor.getPluginEnumerator().getSubSourceIdUnique(m_subSourceIdName);
    	String subSourceIdDisplayId = null;
    	
    	if (id == null) {
    		subSourceIdDisplayId = new StringBuilder("PLUGIN ERROR (").append(m_subSourceIdName).append(")").toString();
    	}
    	else {
    		subSourceIdDisplayId = id.getDisplayId();
    	}
    	
        // The result has the shape "( display id ) counter name operator value". When negated, "
        // NOT " replaces the single space before the operator, for example "( D ) Load NOT > 90".
        return new StringBuilder("( ").append(subSourceIdDisplayId).append(" ) ").append(getCounterName()).append(isNotSet() ? " NOT " : " ")
                .append(m_operator).append(" ").append(m_value).toString(); 
    }
}
