package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.jdbc.DbConnectionPool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Displays GHRules in a summary panel. This dialog can be launched directly
 * using the showDialog() static method call.
 * <p>
 * For proper functionality the method GHRuleConfigLoader.initialise() must be called.
 *
 */
public class GHRulesSummaryDialog extends javax.swing.JDialog implements ActionListener
{
    /** dialog title */
    private static final String m_dialogTitle = "Rules Summary";

    // constants used to identify buttons selected on dialog
    public static final int BTN_CANCEL = 0;
    /**
     * Returned by showDialog; actionPerformed sets it from the button pressed.
     */
    public static final int BTN_OK = 1;

    /** dialog return status */
    private static int m_dialogReturn = BTN_CANCEL;

    /** Dialog */
    private static GHRulesSummaryDialog m_dialog;

    /** Summary panel */
    private static GHRulesSummaryPanel m_summaryPanel;

    /** Rule container which this panel manages */
    private static GHRuleConfigLoader m_ruleConfig;

    /** The buttons */
    private JButton m_btnOK;
    private JButton m_btnCancel;

    /** Static methods to initialize and show dialog */
    public static int showDialog( Component p_frameComp, DbConnectionPool pool, GHRuleConfigLoader p_ruleConfig)
    {
        m_dialogReturn = BTN_CANCEL;
        m_ruleConfig = p_ruleConfig;

        // go up the parent hierarchy to find the first Frame and show dialog relative to it
        Frame frame = JOptionPane.getFrameForComponent( p_frameComp );
        // Stored statically because actionPerformed hides the dialog through m_dialog, so only the
        // most recently shown dialog is hidden.
        m_dialog = new GHRulesSummaryDialog( frame, pool, m_ruleConfig );
        m_dialog.setLocationRelativeTo(frame);
        // The dialog is modal, so this blocks until actionPerformed hides it, and only then is the
        // return value read.
        m_dialog.setVisible(true);

        return m_dialogReturn;
    }

    /** Static methods to initialize and show dialog, with a rule to be selected from launch */
    public static int showDialog( Component p_frameComp, DbConnectionPool pool, GHRuleConfigLoader p_ruleConfig, GHRule p_tempRule )
    {
        m_dialogReturn = BTN_CANCEL;
        m_ruleConfig = p_ruleConfig;

        // go up the parent hierarchy to find the first Frame and show dialog relative to it
        Frame frame = JOptionPane.getFrameForComponent( p_frameComp );
        m_dialog = new GHRulesSummaryDialog( frame, pool, p_ruleConfig, p_tempRule );
        m_dialog.setLocationRelativeTo(frame);
        m_dialog.setVisible(true);

        return m_dialogReturn;
    }

    /** Constructor */
    private GHRulesSummaryDialog( Frame p_frame, DbConnectionPool pool, GHRuleConfigLoader p_rulesHolder)
    {
        // The true flag makes the dialog modal, which is why showDialog waits for a button.
        super( p_frame, m_dialogTitle, true );
        // setup the GUI with the current rules
        X_createPanelItems( pool, p_rulesHolder, null );
    }

    /** Constructor */
    private GHRulesSummaryDialog( Frame p_frame, DbConnectionPool pool, GHRuleConfigLoader p_rulesHolder, GHRule p_tempRule )
    {
        super( p_frame, m_dialogTitle, true );
        // p_tempRule is handed to the panel to be selected at launch. The other constructor passes
        // null.
        X_createPanelItems( pool, p_rulesHolder, p_tempRule );
    }

    /** Initialize the gui */
    public void X_createPanelItems( DbConnectionPool pool, GHRuleConfigLoader p_rulesHolder, GHRule p_tempRule )
    {
        // create the summary panel which is used to display a list of rules
        m_summaryPanel = new GHRulesSummaryPanel( pool, p_tempRule );

        // create the buttons and add listener
        m_btnOK = new JButton( "OK" );
        // These command strings are what actionPerformed compares against, so they must stay in
        // step with it.
        m_btnOK.setActionCommand( "OK" );
        m_btnOK.addActionListener( this );

        m_btnCancel = new JButton( "CANCEL" );
        m_btnCancel.setActionCommand( "CANCEL" );
        m_btnCancel.addActionListener( this );

        //
        // create the button panel
        //
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout( new BoxLayout( btnPanel, BoxLayout.LINE_AXIS ) );
        // Both panels use alignment 0 so BoxLayout lines them up on the same left edge.
        btnPanel.setAlignmentX( 0 );
        // The glue takes the spare width, pushing both buttons to the right.
        btnPanel.add( Box.createHorizontalGlue() );
        btnPanel.add( m_btnOK );
        // Fixed 5-pixel gap between OK and CANCEL.
        btnPanel.add( Box.createRigidArea(new Dimension(5, 0)) );
        btnPanel.add( m_btnCancel );

        //
        // create the dialog panel container
        //
        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout( new BoxLayout( dialogPanel, BoxLayout.PAGE_AXIS ) );
        dialogPanel.setAlignmentX( 0 );
        dialogPanel.add( m_summaryPanel );
        // Fixed 10-pixel gap between the rule list and the buttons.
        dialogPanel.add( Box.createRigidArea(new Dimension(0, 10)) );
        dialogPanel.add( btnPanel );

        //
        // add the sub-panels to the dialog
        //
        Container contentPane = getContentPane();
        contentPane.add( dialogPanel, BorderLayout.CENTER );

        // determine the size of the dialog
        pack();
    }

    /**
     * An event listener for the action events from the OK and CANCEL buttons
     * on the dialog
     */
    public void actionPerformed( ActionEvent e )
    {
        boolean setInvisible = true;

        if ("OK".equals(e.getActionCommand()))
        {
            // Set before the confirm prompt, so it stays BTN_OK even if the user keeps the dialog
            // open. A later CANCEL overwrites it.
            m_dialogReturn = BTN_OK;

            if ( GHRuleConfigLoader.isUploadRequired() )
            {
                int res = JOptionPane.showConfirmDialog( this,
                    "Changes made to the rules configuration will not take \n" +
                    "effect until the 'Apply Changes' button is selected.",
                    "Changes not yet applied",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE );

                // Only Cancel keeps the dialog visible. OK or closing the prompt hides it.
                if( res == JOptionPane.CANCEL_OPTION )
                    setInvisible = false;
            }
        }
        else
        {
            // anything other than OK counts as cancelled
            m_dialogReturn = BTN_CANCEL;

        }

        if( setInvisible )
            m_dialog.setVisible(false);
    }

}
