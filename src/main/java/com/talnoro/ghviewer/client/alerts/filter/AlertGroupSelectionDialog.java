/*
 * Modal dialog that shows an AlertFilterGroupSettingPanel, preselected from a groups string, with
 * OK and Cancel buttons. createShowDialog blocks while the dialog is open and returns it once
 * either button disposes it. The caller then checks getReturnVal and reads getSelectedGroups. The
 * panel is built from a temporary AlertFilter that holds the incoming string, and the result is
 * read back through a second fresh AlertFilter. The groups string therefore uses whatever format
 * AlertFilter uses in both directions.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import info.clearthought.layout.TableLayout;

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
 * show a modal dialog for selecting alert groups
 *
 */
public class AlertGroupSelectionDialog extends JDialog
{

	private static final String  GROUP_NAME			= "name";
	public static final int BTN_CANCEL		= 0;
	public static final int BTN_OK			= 1;

	/**
	 * Starts as BTN_CANCEL, so closing the window without pressing a button also reports cancel.
	 */
	private int				m_returnVal 	= BTN_CANCEL;	

	private JButton m_btnCancel = new JButton( "Cancel" );
	private JButton m_btnOK     = new JButton( "OK" );

	private AlertFilterGroupSettingPanel m_grpSettingsPanel;


	private static final String  RULES_GROUP_TABLE_NAME		= "rulesalertgroup";	
	private static final String  RULES_GROUP_LINK_TABLE_NAME		= "rulesalertgrouplink";
	private static final String  SEQ_GROUPID = "rulesalertgroup_seq.nextval";
	
	private boolean m_readOnly_rulesalertgroup;

	private boolean m_readOnly_rulesalertgrouplink;


	public static AlertGroupSelectionDialog createShowDialog( Component p_parent, DbConnectionPool p_connectionDB, String p_groupSelections ) throws Exception
	{
		Frame frame = JOptionPane.getFrameForComponent( p_parent );
		AlertGroupSelectionDialog dialog = new AlertGroupSelectionDialog( frame, p_connectionDB, p_groupSelections );
		GeneralGUIUtils.centreOnParent( dialog, frame );
		dialog.setVisible( true );
		return dialog;
	}

	private AlertGroupSelectionDialog( Frame p_frame, DbConnectionPool p_connectionDB, String p_groupSelections) throws Exception
	{
		super( p_frame, "Alert Group Selection", true );
        // The items must exist before layout, since layout adds m_grpSettingsPanel and the buttons
        // to the content pane.
        X_createPanelItems( p_connectionDB, p_groupSelections );
        X_layoutGUI();
	}

	private void X_layoutGUI()
    {
		double size[][] =
		{ { TableLayout.FILL },
		  { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED } };
        
		JPanel panel = new JPanel( new TableLayout( size ) );

		JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        btnPanel.add( m_btnOK );
        btnPanel.add( m_btnCancel );
        
        BannerPanel banner = new BannerPanel();
        banner.setTitle( "Select / Deselect Group Selection" );
        banner.setSubtitle( "Highlight groups from the list of available groups" );
        
        // The content rows are the banner, a 5 pixel gap, the group panel taking all spare height,
        // another gap and the right-aligned buttons; "0,2" means column 0, row 2.
        getContentPane().setLayout( new TableLayout( size ) );
        getContentPane().add( banner, "0,0" );
        getContentPane().add( m_grpSettingsPanel, "0,2" );
        getContentPane().add( btnPanel, "0,4" );	  
        pack();
        // Replaces the packed size with a fixed 220 by 460 pixels.
        setSize( 220, 460 );
    }

    private void X_createPanelItems(DbConnectionPool p_connectionDB, String p_groupSelections)
    {
    	AlertFilter filter = new AlertFilter();
    	filter.setGroupsSelected( p_groupSelections );
    	m_grpSettingsPanel = new AlertFilterGroupSettingPanel( filter, p_connectionDB, false );
        m_btnOK.addActionListener( new ActionListener()
    	{
        	public void actionPerformed(ActionEvent e)
        	{
        		m_returnVal = BTN_OK;
        		dispose();
        	}
    	} );

        m_btnCancel.addActionListener( new ActionListener()
    	{
        	public void actionPerformed(ActionEvent e)
        	{
        		m_returnVal = BTN_CANCEL;
        		dispose();
        	}
    	} );
    }

	public int getReturnVal()
	{
		return m_returnVal;
	}

	/**
	 * Reads the panel's current state whichever button was pressed, so callers should check
	 * getReturnVal for BTN_OK first.
	 */
	public String getSelectedGroups()
	{
		AlertFilter filter = new AlertFilter();
		m_grpSettingsPanel.saveTo(filter);
		return filter.getGroupsSelected();
	}
}
