package com.talnoro.ghviewer.rules;

/**
 * A listener interface to hook into when rules are changed.
 */
public interface GHRuleChangeListener {
    /**
     * Rule has been modified 
     */
    void onRuleChanged(String ruleMsg);
    /**
     * Client is requesting state/details about the rule server.
     */
    void onRuleServerCmd( String cmdMsg );
}
