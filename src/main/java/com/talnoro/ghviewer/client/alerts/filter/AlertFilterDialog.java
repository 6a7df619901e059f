/*
 * Modal dialog in which the user edits an alert filter, opened through the static showDialog. Each
 * call builds a new dialog around an AlertFilterEditPanel and blocks in setVisible until OK or
 * Cancel hides it, then returns the static return code. On OK, actionPerformed builds a new
 * AlertFilter from the panel, and getFilter returns it afterwards. The dialog, panel, return code
 * and result are static fields shared by all calls, so only one dialog can be in use at a time.
 */
package com.talnoro.ghviewer.client.alerts.filter;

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
 * Dialog in which the user set the filters for the alert table.
 */
public class AlertFilterDialog extends JDialog implements ActionListener
{
    /** A constant set for the title of the dialog. */
    private static final String DIALOG_TITLE = "Alert Table Filter Settings";
    
	/** If the return code is cancel. */
    public static final int BTN_CANCEL = 0;
    
    /** If the return code is OK. */
    public static final int BTN_OK = 1;

    
    /** The return code from this dialog once it is closed. */
    private static int m_dialogReturn = BTN_CANCEL;

    /** The dialog created by the method {@link #showDialog}. */
    private static AlertFilterDialog m_dialog;

    /** The panel where the user will set up the filters. */
    private static AlertFilterEditPanel m_filterPanel;
        

     /**
      * Set only when OK is pressed and the panel saves without error; a later cancel leaves it
      * holding the filter from the previous OK, and it stays null until the first OK.
      */
     private static AlertFilter m_alertFilter;

    /** The button on the panel to accept the filter settings. */
    private JButton m_btnOK;
    
    /** The button on the panel to cancele the filter settings. */
    private JButton m_btnCancel;
    
    
    
    /**
     * Show this dialog, a return code of 0 is cancel and 1 is OK. And get the filter 
     * for the alerts as set in this dialog.
     * 
     * @param p_frameComp The frame coponent that will be used to get the parent frame for this dialog.
     * @param p_filter The initial filter.
     * @param p_connectionPool The DB connection pool to use in this dialog.
     * @return The dialog code used to close the dialog.
     */
    public static int showDialog(Component p_frameComp, AlertFilter p_filter, IDbConnectionPool p_connectionPool)
    {
        //get a frame parent from the compnent provide by the user
        final Frame frame = JOptionPane.getFrameForComponent(p_frameComp);

        //Create the filter dialog
        m_dialog = new AlertFilterDialog( frame, p_filter, p_connectionPool);
        
        // centre the editor on the parents frame
        GeneralGUIUtils.centreOnParent(m_dialog, frame);
        
        // show the dialog and wait for it to finish
        m_dialogReturn = BTN_CANCEL;
        // The dialog is modal, so this call blocks until actionPerformed hides it; closing it from
        // the title bar keeps the BTN_CANCEL set just above.
        m_dialog.setVisible( true);
        
        return m_dialogReturn;
    }
    
    
    
    /**
     * Get the AlertFilter that the filter panel was editing. This should only be called AFTER
     * the {@link #showDialog} method has returned as it's constructed then. 
     * @return The AlertFilter for the table. <code>null</code> if no filter was confirmed.
     */
    public static AlertFilter getFilter()
    {
    	return m_alertFilter;
    }
    
    
    
    /**
     * Constructor for alert filter dialog.
     * @param p_frame The parent frame for this dialog.
     * @param p_oldFilter The filter to edit.
     * @param p_connectionPool The DB connection pool to use in this dialog.
     */
    private AlertFilterDialog( final Frame p_frame, final AlertFilter p_oldFilter, final IDbConnectionPool p_connectionPool)
    {
        // Modal with the given frame as owner, so the rest of that frame is blocked while the
        // dialog is open.
        super( p_frame, DIALOG_TITLE, true);
        
        X_createPanelItems( p_oldFilter, p_connectionPool);
    }



    /**
     * Create the panel items that are needed of this main panel dialog.
     * @param p_oldFilter The filter to edit.
     * @param p_connectionPool The DB connection pool to use in this dialog.
     */
    public void X_createPanelItems(final AlertFilter p_oldFilter, final IDbConnectionPool p_connectionPool)
    {
        // Stored in the static field so that actionPerformed can read the panel's settings when OK
        // is pressed.
        m_filterPanel = new AlertFilterEditPanel(p_oldFilter, p_connectionPool); 
        
        m_btnOK = new JButton("OK");
        m_btnOK.setActionCommand("OK");
        m_btnOK.addActionListener(this);
        
        m_btnCancel = new JButton("Cancel");
        m_btnCancel.setActionCommand("CANCEL");
        m_btnCancel.addActionListener(this);
        
        final JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT));
        btnPanel.add(m_btnOK);
        btnPanel.add(m_btnCancel);

        this.getContentPane().add(m_filterPanel, BorderLayout.CENTER);
        this.getContentPane().add(btnPanel, BorderLayout.SOUTH);

        this.pack();
        this.setSize(this.getWidth(), this.getHeight());
    }

    
    
    /**
     * The handler for all events during this dialog.
     * @param p_evt The event that needs to be handled.
     */
    public void actionPerformed(ActionEvent p_evt)
    {
        if ("OK".equals(p_evt.getActionCommand()))
        {
            // The settings go into a new filter rather than the one passed to showDialog, so the
            // caller's filter is never changed by the dialog.
            m_alertFilter = new AlertFilter();
            try
            {
                m_filterPanel.saveTo(m_alertFilter);
            }
            catch (AlertFilterSettingsPanelException e)
            {
                // The dialog stays open with its return code unchanged, so the user can correct
                // the setting and press OK again.
                JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            m_dialogReturn = BTN_OK;
        }
        else
        {   // Cancel
            m_dialogReturn = BTN_CANCEL;
        }
        
        // Hides the dialog most recently created by showDialog, which releases the blocked
        // setVisible call there.
        m_dialog.setVisible(false);
    }


}
