/*
 * Modal dialog that lets the user add an alert group by typing a name and remove the groups picked
 * in a list, passing each request to the AlertGroupModifier it was given. The constructor builds
 * the widgets and their listeners, lays them out, fills the list from the modifier's cached names
 * and then disables buttons according to the modifier's write permissions. After a create, and
 * after a delete with a selection, the list is reloaded from the modifier, so it shows the names
 * the modifier last read rather than tracking changes itself. Errors from the modifier appear in a
 * message box and leave the dialog open.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.ghviewer.client.rules.gui.JTextFieldLimit;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

// show a modal dialog to create / delete alert groups
public class AlertGroupEditDialog extends JDialog
{

    private JButton m_btnOK = new JButton( "OK" );
	private JButton m_btnCreate = new JButton( "Create New Group" );
	private JButton m_btnDelete = new JButton( "Delete Selected Groups" );

	private JList    m_listDeleteGroups = new JList();
	private JTextField  		m_txtCreateGroup   = new JTextField();

	private AlertGroupModifier m_modifier;
	
	/**
	 * Because the dialog is modal, this blocks until the OK button disposes it. The frame that
	 * holds p_parent becomes both the owner and the reference for centring.
	 */
	public static void createShowDialog( Component p_parent, AlertGroupModifier p_modifier )
	{
		Frame frame = JOptionPane.getFrameForComponent( p_parent );
		AlertGroupEditDialog dialog = new AlertGroupEditDialog( frame, p_modifier );
		GeneralGUIUtils.centreOnParent( dialog, frame );
		dialog.setVisible( true );
	}

	private AlertGroupEditDialog( Frame p_frame, AlertGroupModifier p_modifier )
	{
		super( p_frame, "Edit Alert Groups", true );

		m_modifier = p_modifier;

        X_createPanelItems();
        X_layoutGUI();
        
		X_populateGUI();

        // Runs last, so the permission state overrides the buttons, which are created enabled.
        X_checkPermissions( m_modifier.isAlertGroupTableReadOnly(), m_modifier.isAlertGroupLinkTableReadOnly() );
	}

	// --------------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------------

	private void X_checkPermissions( boolean p_readOnly_rulesalertgroup, boolean p_readOnly_rulesalertgrouplink )
	{
		if (p_readOnly_rulesalertgroup)
		{
			// then they cannot create groups
			m_btnCreate.setEnabled( false );
		}

		// Deleting removes rows from both the group table and the group link table, so losing
		// write access to either one is enough to disable the button.
		if (p_readOnly_rulesalertgroup || p_readOnly_rulesalertgrouplink)
		{
			// then they cannot delete groups
			m_btnDelete.setEnabled( false );
		}

	}


	private void X_populateGUI()
	{
        Object[] alertGroups = m_modifier.getAvailableGroupsArray();
        
		// Replaces the whole list content with a fresh array of names, which also drops the
		// current selection.
		m_listDeleteGroups.setListData( alertGroups );
	}

	private void X_layoutGUI()
    {

		// a panel to hold the group name entry field above the create button
		double size[][] =
	        { { TableLayout.FILL },
	    	  { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } };

		// The layout has a single filling column, and its rows are the text field, a 5 pixel gap
		// and the button, so "0,0" and "0,2" mean column 0, rows 0 and 2.
		JPanel createGroupPanel = new JPanel( new TableLayout( size ) );
		createGroupPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		createGroupPanel.add( m_txtCreateGroup, "0,0" );
		createGroupPanel.add( m_btnCreate, 	"0,2" );

		JPanel createGroupPanelTitle = new JPanel( new BorderLayout() );
		createGroupPanelTitle.setBorder( BorderFactory.createTitledBorder( "Create Group" ) );
		createGroupPanelTitle.add( createGroupPanel, BorderLayout.CENTER );


		// Here the first row fills, so the scrolling list takes any extra height and the delete
		// button keeps its preferred height below it.
		double size2[][] =
        { { TableLayout.FILL },
    	  { TableLayout.FILL, 5, TableLayout.PREFERRED } };

		JPanel deleteGroupPanel = new JPanel( new TableLayout( size2 ) );
		deleteGroupPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		deleteGroupPanel.add( new JScrollPane( m_listDeleteGroups ), "0,0" );
		deleteGroupPanel.add( m_btnDelete, "0,2" );
		
		JPanel deleteGroupPanelTitle = new JPanel( new BorderLayout() );
		deleteGroupPanelTitle.setBorder( BorderFactory.createTitledBorder( "Delete Groups" ) );
		deleteGroupPanelTitle.add( deleteGroupPanel, BorderLayout.CENTER );

        // add the buttons to a bottom row JPanel
        JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        btnPanel.add( m_btnOK );
		
		// add the panels to the dialog
		getContentPane().add( createGroupPanelTitle, BorderLayout.NORTH );
		getContentPane().add( deleteGroupPanelTitle, BorderLayout.CENTER );
		getContentPane().add( btnPanel, 			 BorderLayout.SOUTH );

        pack();
        // Replaces the packed size with a fixed 230 by 400 pixels.
        setSize( 230, 400 );
    }

    private void X_createPanelItems()
    {
		m_txtCreateGroup.setDocument( new JTextFieldLimit( 56 ) );

        m_btnOK.addActionListener( new ActionListener()
    	{
        	public void actionPerformed(ActionEvent e)
        	{
        		dispose();
        	}
    	} );

		m_btnCreate.addActionListener(new ActionListener()
    	{
        	public void actionPerformed(ActionEvent e)
        	{
        		X_createGroup();
        	}
    	} );

		m_btnDelete.addActionListener( new ActionListener()
    	{
        	public void actionPerformed(ActionEvent e)
        	{
        		X_deleteGroup();
        	}
    	} );
    }
    
	/**
	 * An empty field makes the modifier return without any change. A duplicate name, a name with
	 * an apostrophe or a database failure comes back as an exception. The list is reloaded on both
	 * paths, and the typed text stays in the field.
	 */
	protected void X_createGroup()
	{
		final String groupName = m_txtCreateGroup.getText();
		
		try
		{
			m_modifier.createGroup( groupName );
		} 
		catch ( AlertGroupModifierException e )
		{
			JOptionPane.showMessageDialog( this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
		}

		X_populateGUI();
	}


	protected void X_deleteGroup()
	{
	  	// The items are the Strings from the modifier's group array, which is why the cast below
	  	// holds.
	  	Object[] groups = m_listDeleteGroups.getSelectedValues();
	  	
	  	int cnt = groups.length;
	  	
	  	// With nothing selected, no call is made and the list is not reloaded.
	  	if (cnt != 0)
	  	{
	  		// loop through the selection deleting each group
	  		for (int i = 0; i < cnt; i++)
	  		{
	  			// Each group is deleted on its own, so a failure shows its own error box and the
	  			// loop goes on with the remaining groups.
	  			try
	  			{
	  				m_modifier.deleteGroup( (String) groups[i]);
	  			}
	  			catch (AlertGroupModifierException e)
	  			{
	  				JOptionPane.showMessageDialog( this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
	  				e.printStackTrace();
	  			}
	  		}

	  		// and refresh the GUI
	  		X_populateGUI();
	  	}
	}
}
