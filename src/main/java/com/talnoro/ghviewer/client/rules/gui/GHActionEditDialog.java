/*
 * Provides a modal rule-action editor through the static showDialog, which blocks until the dialog
 * hides and then returns BTN_OK or BTN_CANCEL. The result, the dialog, its panel and the edited
 * action are all held in static fields, so only the latest dialog's outcome is available. Callers
 * should read getAction only after showDialog returns BTN_OK, because Cancel does not change it.
 * The buttons report through actionPerformed, which records the outcome and hides the static
 * dialog.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRuleAction;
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

public class GHActionEditDialog extends JDialog implements ActionListener
{
    // static data

    private static final String DIALOG_TITLE = "Rule action editor";
    /**
     * These values are what showDialog returns.
     */
    public static final int BTN_CANCEL = 0, BTN_OK = 1;

    /**
     * Reset to Cancel by showDialog, then set when OK or Cancel is pressed.
     */
    private static int m_dialogReturn = BTN_CANCEL;
    /**
     * actionPerformed hides this dialog, which ends the blocking setVisible call in showDialog.
     */
    private static GHActionEditDialog m_dialog;

    private static GHActionEditPanel m_actionPanel;
    /**
     * Set only when OK is pressed, from the panel's current action.
     */
    private static GHRuleAction m_action;

    // instance stuff

    private JButton m_btnOK;
    private JButton m_btnCancel;


    public static int showDialog(Component p_frameComp, GHRuleAction p_action, String[] subSourceIds,
                                 IDbConnectionPool p_connectionPool,
                                 boolean p_readOnly, boolean p_clearAction)
    {
        Frame frame = JOptionPane.getFrameForComponent(p_frameComp);

        // Reset before the dialog opens, so a dialog closed from its window frame reports Cancel.
        m_dialogReturn = BTN_CANCEL;

        m_dialog = new GHActionEditDialog(frame, p_action, subSourceIds, p_connectionPool, p_readOnly, p_clearAction);

        GeneralGUIUtils.centreOnParent(m_dialog, frame);

        // The dialog is modal, so this call blocks until actionPerformed hides it.
        m_dialog.setVisible(true);

        return m_dialogReturn;
    }

    public static GHRuleAction getAction()
    {
        return m_action;
    }

    private GHActionEditDialog(Frame p_frame, GHRuleAction p_action, String[] subSourceIds,
                               IDbConnectionPool p_connectionPool,
                               boolean p_readOnly, boolean p_clearAction)
    {
        // The true argument makes the dialog modal, which is why setVisible blocks in showDialog.
        super(p_frame, DIALOG_TITLE, true);

        X_createPanelItems(p_action, subSourceIds, p_connectionPool, p_readOnly, p_clearAction);

        if (p_readOnly)
        {
            // This runs after the panel is built, so it overrides the enabled state that OK got
            // from the action types.
            X_setReadOnly();
        }
    }

    private void X_setReadOnly()
    {
        // With OK disabled, m_action cannot change, so a read-only dialog always returns Cancel.
        m_btnOK.setEnabled(false);
        setTitle(DIALOG_TITLE + " (READ-ONLY)");
    }

    /**
     * Assigns both the static panel and the instance buttons, and must run before X_setReadOnly
     * reads m_btnOK.
     */
    public void X_createPanelItems(GHRuleAction p_action, String[] subSourceIds,
                                   IDbConnectionPool p_connectionPool,
                                   boolean p_readOnly, boolean p_clearAction){
        // create objects

        m_actionPanel = new GHActionEditPanel(p_action, subSourceIds, p_connectionPool, p_readOnly, p_clearAction);

        m_btnOK = new JButton("OK");
        m_btnOK.setActionCommand("OK");
        m_btnOK.addActionListener(this);
        // Without an action type there is no settings panel to save.
        m_btnOK.setEnabled(m_actionPanel.hasActionTypes());

        m_btnCancel = new JButton("Cancel");
        m_btnCancel.setActionCommand("CANCEL");
        m_btnCancel.addActionListener(this);

        // set up panels

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(m_btnOK);
        btnPanel.add(m_btnCancel);

        // add components to dialog

        getContentPane().add(m_actionPanel, BorderLayout.CENTER);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        // Packs to the preferred height, then forces the width to 400 while keeping that height.
        pack();
        setSize(400, getHeight());
    }

    public void actionPerformed(ActionEvent e){

        if ("OK".equals(e.getActionCommand()))
        {
            m_dialogReturn = BTN_OK;
            // The action is taken from the panel only on OK; the panel itself is left unchanged.
            m_action = m_actionPanel.getAction();
        }
        else
        {
            m_dialogReturn = BTN_CANCEL;
        }

        // Hiding the shared dialog returns control to showDialog with the recorded result.
        m_dialog.setVisible(false);
    }
}
