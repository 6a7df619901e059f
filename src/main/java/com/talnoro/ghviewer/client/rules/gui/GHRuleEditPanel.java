/*
 * Builds the form for editing one rule and works on a clone of the incoming rule, or on a fresh
 * rule when none is given. The constructor takes the copy first, then lays out a name and
 * description header above four tabs. It then fills the header, Contexts and Clearing tabs from
 * the copy and, last, disables fields when read-only. The Conditions and Actions tabs are given
 * the same copy. getRule copies the header and clearing fields back into it on request.
 * isRuleValid reports every problem it finds in message boxes and returns false if there was any.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GHRuleEditPanel extends JPanel {

	private JTextField m_txtRuleName = new JTextField();

	private JTextArea m_txtRuleDescription = new JTextArea();
	private JCheckBox m_chkIsDisabled = new JCheckBox("Disable rule");
	private JList<String> m_listContexts;
	private JCheckBox m_chkClearRule;
	private JFormattedTextField m_txtClearRuleTime;

	public static final String RULE_NEW_DEFINITION = "New Rule...";
	/**
	 * This initial rule is always replaced by X_setRule in the constructor before any component
	 * reads it.
	 */
	private GHRule m_rule = new GHRule("", "");
    private IDbConnectionPool m_connectionPool;
    private boolean m_readOnly;

	public GHRuleEditPanel(GHRuleEditDialog p_dialog, GHRule p_rule, IDbConnectionPool p_connectionPool, boolean p_readOnly) {
        m_connectionPool = p_connectionPool;
        m_readOnly       = p_readOnly;

		// The order matters: the tabs are built around m_rule, so it must be set first.
		// X_populateComponents and X_setReadOnly use m_listContexts, m_chkClearRule and
		// m_txtClearRuleTime, which exist only after X_createInterface has run.
		X_setRule(p_rule);
		X_createInterface();
		X_populateComponents();

        if (m_readOnly)
        {
            X_setReadOnly();
        }
    }

	private void X_createInterface() {
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JTabbedPane tabs = new JTabbedPane();
		// Both tabs receive this same m_rule object, so whatever they change in it is seen by
		// getRule and isRuleValid without any copy-back step.
		tabs.addTab("Conditions", new RuleConditionPanel(m_rule, m_readOnly));
		tabs.addTab("Actions", new RuleActionPanel(m_rule, m_connectionPool, m_readOnly));
		tabs.addTab("Contexts", X_createContextPanel());
		tabs.addTab("Clearing", X_createClearingPanel());

		this.add(X_createRuleIdPanel(), BorderLayout.NORTH);
		this.add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Writes the header and clearing values into the working rule and returns that same object
	 * each time, not a new one. The clear time is passed as the field's raw text, not the
	 * formatter's committed value.
	 */
	public GHRule getRule() {
		m_rule.setName(m_txtRuleName.getText());
		m_rule.setDescription(m_txtRuleDescription.getText());
		m_rule.setIsDisabled(m_chkIsDisabled.isSelected());

		m_rule.setHasClearRuleLastTriggered(m_chkClearRule.isSelected());
		m_rule.setClearRuleTime(m_txtClearRuleTime.getText());

		return m_rule;
	}

	private JPanel X_createRuleIdPanel() {
		m_txtRuleDescription.setLineWrap(true);
		m_txtRuleDescription.setWrapStyleWord(true);
		m_txtRuleDescription.setRows(3);
		
		m_txtRuleDescription.setFont(m_txtRuleName.getFont());
		
		m_txtRuleName.setDocument(new JTextFieldLimit(56));

		// Columns are label, 5px gap, stretching field, gap, checkbox. Cell "2,2,4,3" spans
		// columns 2 to 4 and rows 2 to 3, so the description sits under both the name field and
		// the checkbox.
		double[][] size = { { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED },
							{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.PREFERRED, 5 } };

		JPanel main = new JPanel(new TableLayout(size));

		main.add(new JLabel("Rule Name"), "0,0");
		main.add(m_txtRuleName,           "2,0");
		main.add(m_chkIsDisabled,         "4,0");
		main.add(new JLabel("Description"),   "0,2");
		main.add(new JScrollPane(m_txtRuleDescription), "2,2,4,3");
		
		return main;
	}

    private void X_setReadOnly()
    {
        // Only the header and clearing controls are disabled here; the Conditions and Actions tabs
        // got the read-only flag through their constructors.
        this.m_chkIsDisabled.setEnabled(false);
        this.m_txtRuleName.setEnabled(false);
        this.m_txtRuleDescription.setEnabled(false);
        this.m_txtClearRuleTime.setEnabled(false);
        this.m_chkClearRule.setEnabled(false);
    }

    private JPanel X_createContextPanel() {
		m_listContexts = new JList<String>();

		double[][] size = { { TableLayout.PREFERRED, TableLayout.FILL }, 
				{ TableLayout.PREFERRED, TableLayout.FILL, 5,TableLayout.PREFERRED } };

		JPanel panelContext = new JPanel(new TableLayout(size));
		panelContext.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		panelContext.add(new JLabel("Contexts"), "0,0");
		// "0,1,1,1" spans both columns of row 1, the FILL row, so the list takes all remaining
		// space.
		panelContext.add(new JScrollPane(m_listContexts), "0,1,1,1");
		
		return panelContext;
	}

	private Component X_createClearingPanel() {
		double[][] size = { { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED },
							{ TableLayout.PREFERRED, 2, TableLayout.PREFERRED } };

		JPanel panelClearing = new JPanel(new TableLayout(size));
		panelClearing.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

		// Uses the default locale. Formatting keeps every integer digit without grouping, so a
		// committed value of 1234 is shown as 1234.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(1);

		m_txtClearRuleTime = new JFormattedTextField(nf);
		m_txtClearRuleTime.setPreferredSize(new Dimension(30, 20));
        
		// Even column indices 0, 2, 4 and 6 hold content and the odd ones are 5px or 2px gaps, so
		// "2,0,6,0" runs the first label across the whole second row of content.
		panelClearing.add((m_chkClearRule = new JCheckBox()), 	   "0,0");
		panelClearing.add(new JLabel("Clear rule when time since last triggered "), "2,0,6,0");
		panelClearing.add(new JLabel("is greater than"), 		   "2,2");
		panelClearing.add(m_txtClearRuleTime,						   "4,2");
		panelClearing.add(new JLabel("seconds"), 				   "6,2");
		
		return panelClearing;		
	}

	private void X_populateComponents() {
		m_txtRuleDescription.setText(m_rule.getDescription());
		m_txtRuleName.setText(m_rule.getName());
		m_chkIsDisabled.setSelected(m_rule.isDisabled());

		X_populateRuleContextList();
        X_populateRuleClearing();
	}

	private void X_populateRuleClearing() {
        m_chkClearRule.setSelected		(m_rule.hasClearRuleLastTriggered());
        m_txtClearRuleTime.setText		(m_rule.getClearRuleTime());
	}

    /**
     *   Set this objects rule pointer to a cloned version of p_rule
     * @param p_rule
     */
	private void X_setRule(GHRule p_rule) {
		// A null rule means a new rule. A clone failure also falls back to an empty rule, after
		// printing the stack trace.
		if (p_rule == null) {
            m_rule = new GHRule();
		} else {
			try {
				m_rule = (GHRule) p_rule.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				m_rule = new GHRule();
			}
		}
	}

	private void X_populateRuleContextList() {
		@SuppressWarnings("unchecked")
        Vector<String> contexts = m_rule.getContexts();
		m_listContexts.setListData(contexts);
	}

    /**
     * Runs every check rather than stopping at the first failure, so one call can show several
     * error boxes. An empty name and no actions, for example, give two boxes and false. Name
     * checks read the text field, while the other checks read m_rule.
     */
    public boolean isRuleValid() 
    {

    	boolean isValid = true;
    	
        if (m_txtRuleName.getText().length() == 0) 
        {
            String buff = "The rule must have a name";
            JOptionPane.showMessageDialog(this, buff, "Rule Definition Error", JOptionPane.ERROR_MESSAGE);
            isValid =  false;
        }
        else 
        {
            // The '"' character is not allowed in rule names
        	if (m_txtRuleName.getText().indexOf('"') != -1)
        	{
        		String buff = "Invalid character in rule name, \"";
                JOptionPane.showMessageDialog(this, buff, "Rule Definition Error", JOptionPane.ERROR_MESSAGE);
                isValid =  false;
        	}
        }
        
        if (m_rule.getTriggerConditions().size() == 0 ) 
        {
            String buff = "The rule must have at least one condition";
            JOptionPane.showMessageDialog(this, buff, "Rule Definition Error", JOptionPane.ERROR_MESSAGE);
            isValid =  false;
        }
        
        if (m_rule.getTriggerActions().size() == 0 ) 
        {
            String buff = "The rule must have at least one action";
            JOptionPane.showMessageDialog(this, buff, "Rule Definition Error", JOptionPane.ERROR_MESSAGE);
            isValid =  false;
        }

        // We now check that all clear conditions reference sources used by the trigger conditions.
        
        // first build a list of sources referenced by the trigger conditions
        HashSet<String> validSubsources = new HashSet<String>();
        // With no trigger conditions this set stays empty, so every clear condition is then
        // reported as well.
        for (GHRuleCondition triggerCondition : m_rule.getTriggerConditions())
        {
        	validSubsources.add(triggerCondition.getSubsourceIdName());
        }
        
        // now check the clear conditions to see if they are referencing a source that must render the 
        // rule impossible to clear.
        String invalidList = "";
        for (GHRuleCondition clearCondition : m_rule.getClearConditions())
        {
        	if (!validSubsources.contains(clearCondition.getSubsourceIdName()))
        	{
        		// Each offending condition is listed through its toString on its own line.
        		invalidList += clearCondition.toString() + "\n";
        	}
        }
        
        // Any bad clear conditions will require the rule to be edited
        if (invalidList.length() > 0)
        {
        	invalidList = 
        		new StringBuilder("Clear conditions can not reference a source that does not appear in the trigger condition list.\n")
        		.append("The following clear conditions are invalid: \n")
        		.append(invalidList).toString();
        	
        	JOptionPane.showMessageDialog( this, invalidList, "Clear Conditions Error", JOptionPane.ERROR_MESSAGE);
        	
        	isValid = false;
        }

        return isValid;
    }
    
}
