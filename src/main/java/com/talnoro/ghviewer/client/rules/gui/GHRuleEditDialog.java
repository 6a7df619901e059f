package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal rule editor. The dialog, its panel, the chosen rule and the result are held in static
 * fields, so only one editor's state exists at a time, and each showDialog call overwrites what
 * the last one left.
 */
public class GHRuleEditDialog extends JDialog implements ActionListener
{
    private static final String DIALOG_TITLE = "Rule Editor";
    
    public static final int BTN_CANCEL = 0;
    public static final int BTN_OK     = 1;

	/**
	 * Reset to BTN_CANCEL by showDialog and set in actionPerformed by OK or Cancel, so closing
	 * the window any other way returns BTN_CANCEL.
	 */
	private static int			m_dialogReturn = BTN_CANCEL;
	private static GHRuleEditDialog  	m_dialog;
	private static GHRuleEditPanel	  	m_rulePanel;
    private static GHRule   	  	m_rule;
	
	private final JButton		  	m_btnOK     = new JButton("OK");
	private final JButton		  	m_btnCancel = new JButton("Cancel");

	private GHRule 					m_originalRule = null;
	private final IDbConnectionPool m_connectionPool;
	
    /**
	 * Show the dialog window to edit a new rule
	 */
	public static int showDialog(Component p_frameComp, IDbConnectionPool p_connectionPool, boolean p_readOnly) 
    {
        Frame frame = JOptionPane.getFrameForComponent(p_frameComp);
        m_dialogReturn = BTN_CANCEL;
        m_dialog = new GHRuleEditDialog(frame, p_connectionPool, p_readOnly);
        GeneralGUIUtils.centreOnParent(m_dialog, frame);
        // The dialog is modal, so this blocks until actionPerformed hides it; the return below
        // then reads the result set there.
        m_dialog.setVisible(true);

        return m_dialogReturn;
    }
	
    /**
     *  Show the dialog window to edit rule p_rule.
     * @param p_frameComp
     * @param p_rule
     * @param p_connectionPool
     * @param p_readOnly
     * @return
     */
	public static int showDialog(Component p_frameComp, GHRule p_rule, IDbConnectionPool p_connectionPool, boolean p_readOnly) 
    {
        Frame frame = JOptionPane.getFrameForComponent(p_frameComp);
        m_dialogReturn = BTN_CANCEL;
        m_dialog = new GHRuleEditDialog(frame, p_rule, p_connectionPool, p_readOnly);
        GeneralGUIUtils.centreOnParent(m_dialog, frame);
        m_dialog.setVisible(true);

        return m_dialogReturn;
    }

	/**
	 * Return the rule defined in the dialog
	 */
    public static GHRule getRule() 
    {
        return m_rule;
    }

    
    /**
     *  Construct the dialog for editing a new rule
     * @param p_frame
     * @param p_connectionPool
     * @param p_readOnly
     */
    private GHRuleEditDialog(Frame p_frame, IDbConnectionPool p_connectionPool, boolean p_readOnly) 
    {
        this(p_frame, null, p_connectionPool, p_readOnly);
    }

    /**
     *  Construct the dialog for editing an existing rule, 
     * @param p_frame
     * @param p_rule
     * @param p_connectionPool
     * @param p_readOnly
     */
    private GHRuleEditDialog(Frame p_frame, GHRule p_rule, IDbConnectionPool p_connectionPool, boolean p_readOnly) 
    {
        // Modal (true) is what makes setVisible in showDialog block until the user answers.
        super(p_frame, DIALOG_TITLE, true);
        m_connectionPool = p_connectionPool;
        X_createPanelItems(p_rule, p_readOnly);
        if (p_readOnly) X_setReadOnly();
    }

    
    public void setEnabledOK(boolean p_enabled)
    {
    	m_btnOK.setEnabled(p_enabled);
    }

    
    private void X_setReadOnly()
    {
        this.setTitle("Rule Editor (READ-ONLY)");
        m_btnOK.setEnabled(false);
    }
    
    private void X_createPanelItems(GHRule p_rule, boolean p_readOnly) 
    {
    	m_originalRule = p_rule;
    	
        m_rulePanel = new GHRuleEditPanel(this, p_rule, m_connectionPool, p_readOnly);

        m_btnOK.setActionCommand("OK");
        m_btnOK.addActionListener(this);
        
        m_btnCancel.setActionCommand("CANCEL");
        m_btnCancel.addActionListener(this);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(m_btnOK);
        btnPanel.add(m_btnCancel);

        this.getContentPane().add(m_rulePanel, BorderLayout.CENTER);
        this.getContentPane().add(btnPanel, BorderLayout.SOUTH);

        pack();
        // Keeps the packed height but fixes the width at 400.
        this.setSize(400, this.getHeight());
    }

    /**
     *  On hitting cancel calls to showDialog will return BTN_CANCEL.
     *  On hitting OK, and we are saving a new rule, if a rule with the
     *    same name exists in the map, then we ask the user whether to overwrite
     *    If they do not want to overwrite then we do not continue. 
     *  On hitting OK, and we are saving an existing, we again check existing rules
     *    to see if we are trying to overwrite another rule
     *    We then amend the name of the rule to be the new name
     *   
     *  Calls to showDialog will return BTN_OK.   
     *   
     * @param p_e
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent p_e) 
    {
		if ("OK".equals(p_e.getActionCommand())) 
        {
			boolean newRule = false;
			
			// An original rule with an empty name is handled as new, so only the plain overwrite
			// check below applies.
			if (m_originalRule == null || m_originalRule.getName().equalsIgnoreCase(""))
			{
				// This is a new rule
				newRule = true;
			}
			
			// Check the rule before making changes
			if (!(m_rulePanel.isRuleValid() ))
			{
				return;
			}
			
			GHRule   modifiedRule = m_rulePanel.getRule();
			// Looked up once, before any prompt, using the name as typed in the panel.
			boolean ruleNameExists = (GHRuleConfigLoader.getRule(modifiedRule.getName()) != null);
						
			if (newRule)
			{
				if (ruleNameExists)
				{
					// Check with the user to see if they wish to overwrite existing rule
					int option = JOptionPane.showConfirmDialog( this, 
							  	  	new StringBuilder("Rule already exists: '")
									.append(modifiedRule.getName())
									.append("'. \nDo you wish to overwrite?").toString(), 
								  	"Confirm overwrite of rule", 
								  	JOptionPane.YES_NO_OPTION);
					
					// Only an explicit No aborts; closing the confirm box returns CLOSED_OPTION
					// and saving continues.
					if (option == JOptionPane.NO_OPTION)
					{
						return;
					}
				}
			}
			else // existing rule check to see if user has changed the name to an existing rule
			{
				// Case-insensitive, so renaming "Alarm" to "ALARM" is not a name change and
				// prompts neither for overwrite nor discard.
				boolean nameHasChanged = !(m_originalRule.getName().equalsIgnoreCase(modifiedRule.getName()));
				// If it has changed, then remove the original from the config
				if (nameHasChanged && ruleNameExists)
				{
					// user has changed name, asking to overwrite existing
					int option = JOptionPane.showConfirmDialog( this, 
					  	  	new StringBuilder("The Rule '")
							.append(modifiedRule.getName())
							.append("' already exists,")
							.append("\nDo you wish to overwrite?").toString(), 
						  	"Confirm overwrite of rule", 
						  	JOptionPane.YES_NO_OPTION);

					if (option == JOptionPane.NO_OPTION)
					{
						return;
					}
				}
				
				if (nameHasChanged)
				{
					int option = JOptionPane.showConfirmDialog( this, 
			  	  	new StringBuilder("The edited rule name has changed to '")
					.append(modifiedRule.getName())
					.append("'\nDo you wish to discard the original rule: '")
					.append(m_originalRule.getName())
					.append("'").toString(), 
				  	"Discard original rule", 
				  	JOptionPane.YES_NO_OPTION);
					
					if (option == JOptionPane.YES_OPTION)
					{
						// Only an explicit Yes removes the original. This dialog never adds the
						// modified rule to GHRuleConfigLoader.
						GHRuleConfigLoader.removeRule(m_originalRule.getName());
					}
				}
			}
			
            // This is the panel's clone, not the rule passed to showDialog; getRule returns it.
            m_rule = modifiedRule;
            m_dialogReturn = GHRuleEditDialog.BTN_OK;
        } 
        else 
        {
    		m_dialogReturn = GHRuleEditDialog.BTN_CANCEL;
        }
        
        // Hiding the modal dialog lets the blocked showDialog call return.
        m_dialog.setVisible(false);
	}
}
