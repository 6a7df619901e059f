/*
 * Shows a modal dialog that wraps a GHConditionEditPanel and reports which button closed it.
 * Callers use a static showDialog, which builds a new dialog, resets the result, centres the
 * dialog and shows it. Because the dialog is modal, setVisible blocks until actionPerformed
 * records the button and hides it. On OK the panel's condition is copied into the static
 * m_condition, which getCondition returns.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class GHConditionEditDialog extends JDialog implements ActionListener {
    private static final String DIALOG_TITLE = "Rule condition editor";

    public static final int BTN_CANCEL = 0;
    public static final int BTN_OK =     1;
    
    /**
     * Static and shared by all dialogs. showDialog resets it to BTN_CANCEL before showing, so it
     * holds the button pressed in the current dialog, or BTN_CANCEL if none was pressed.
     */
    private static int m_dialogReturn = BTN_CANCEL;

    /**
     * These statics are shared, and each showDialog call replaces them, so only one dialog is
     * tracked at a time.
     */
    private static GHConditionEditDialog m_dialog;
    private static GHConditionEditPanel m_conditionPanel;
    /**
     * Assigned only on OK, so it should be read only after showDialog returned BTN_OK; otherwise
     * it holds an earlier condition or null.
     */
    private static GHRuleCondition m_condition;
    
    public static int showDialog(Component p_frameComp, HashSet<String> p_allowedSubsources) {
        Frame frame = JOptionPane.getFrameForComponent(p_frameComp);
        m_dialog = new GHConditionEditDialog(frame, p_allowedSubsources);
        m_dialogReturn = BTN_CANCEL;
        GeneralGUIUtils.centreOnParent(m_dialog, frame);
        // Blocks until the dialog is hidden; closing it from the window frame hides it without a
        // button, leaving BTN_CANCEL.
        m_dialog.setVisible(true);
        return m_dialogReturn;
    }

    public static int showDialog(Component p_frameComp, GHRuleCondition p_condition, boolean p_readOnly, HashSet<String> p_allowedSubsources) {
        Frame frame = JOptionPane.getFrameForComponent(p_frameComp);
        m_dialog = new GHConditionEditDialog(frame, p_condition, p_readOnly, p_allowedSubsources);
        m_dialogReturn = BTN_CANCEL;
        GeneralGUIUtils.centreOnParent(m_dialog, frame);
        m_dialog.setVisible(true);
        return m_dialogReturn;
    }
    
    public static GHRuleCondition getCondition() {
        return m_condition;
    }
    
    private JButton m_btnOK;
    private JButton m_btnCancel;

    private GHConditionEditDialog(Frame p_frame, HashSet<String> p_allowedSubsources) {
        // A null condition opens an empty, editable form.
        this(p_frame, null, false, p_allowedSubsources);
    }
    
    private GHConditionEditDialog(Frame p_frame, GHRuleCondition p_condition, boolean p_readOnly, HashSet<String> p_allowedSubsources) {
        super(p_frame, DIALOG_TITLE, true);
        X_createPanelItems(p_condition, p_readOnly, p_allowedSubsources);
        if (p_readOnly) {
            X_setReadOnly();
        }
    }
    
    private void X_setReadOnly() {
        setTitle(DIALOG_TITLE + " (READ-ONLY)");
        // With OK disabled, a read-only dialog can only return BTN_CANCEL.
        m_btnOK.setEnabled(false);
    }

    public void X_createPanelItems(GHRuleCondition p_condition, boolean p_readOnly, HashSet<String> p_allowedSubsources) {
        m_conditionPanel = new GHConditionEditPanel(p_condition, p_readOnly, p_allowedSubsources);

        m_btnOK = new JButton("OK");
        m_btnOK.setActionCommand("OK");
        m_btnOK.addActionListener(this);

        m_btnCancel = new JButton("Cancel");
        m_btnCancel.setActionCommand("CANCEL");
        m_btnCancel.addActionListener(this);
        
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(m_btnOK);
        btnPanel.add(m_btnCancel);
        
        getContentPane().add(m_conditionPanel, BorderLayout.CENTER);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);
        
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Any command other than "OK" counts as cancel.
        if ("OK".equals(e.getActionCommand())) {
            m_dialogReturn = BTN_OK;
            m_condition = m_conditionPanel.getCondition();
        }else{
            m_dialogReturn = BTN_CANCEL;
        }
        m_dialog.setVisible(false);
    }
}
