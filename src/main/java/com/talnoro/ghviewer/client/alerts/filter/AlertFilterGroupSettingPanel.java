/*
 * Lets the user pick which alert groups the filter keeps and whether group filtering is on. Group
 * names come from an AlertGroupModifier, and this panel listens to it so the list is rebuilt when
 * groups are created or deleted in the edit dialog. The selection moves to and from AlertFilter as
 * one string of quoted, comma-separated names.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AlertFilterGroupSettingPanel extends AlertFilterSettingsPanel
											implements AlertGroupModifierListener {

	private JCheckBox	m_chkUseGroupFilter = new JCheckBox("Use group filter");
	private JList		m_listGroup = new JList();
	private JButton		m_btnClearSelection = new JButton("Clear Selection");
	private JButton		m_btnEditGroups = new JButton("Create / Delete Groups");

    private Vector	m_availableGroups = new Vector();
    private IDbConnectionPool m_connectionPool;
	private AlertGroupModifier m_grpModifier;

    
	public AlertFilterGroupSettingPanel(AlertFilter p_filter, IDbConnectionPool p_dbConnection, boolean p_usingAlertFilterPanel)
	{
        // store the db connection
		m_connectionPool = p_dbConnection;
		// The modifier is created and listened to before the GUI is built and setFrom runs,
		// because setFrom reads the available groups through it.
		m_grpModifier = new AlertGroupModifier(p_dbConnection);
		m_grpModifier.addModifierListener(this);
		X_buildGUI(p_usingAlertFilterPanel);
		setFrom(p_filter);		
	}

	public void setFrom(AlertFilter p_filter)
	{
		X_refreshSelectedGroups(p_filter.getGroupsSelected());
		m_chkUseGroupFilter.setSelected(p_filter.isUseGroupFilter());
	}
	

	/**
	 * Rebuilds the list from the modifier and reselects every group whose quoted name appears in
	 * p_selections, which must not be null. For example, with groups A, C, B and selections
	 * "'A','B'", indexes 0 and 2 are selected. The quotes stop a name from matching inside a
	 * longer one, so A does not match "'AB'".
	 */
	private void X_refreshSelectedGroups(String p_selections)
	{
	    // clear current list of available groups
	    m_availableGroups.clear();
	    
        // now refresh the GUI
        Iterator itr = m_grpModifier.getAvailableGroupsIterator();
        Vector selectedIndexes = new Vector();
        int curIndex = 0;
        while(itr.hasNext())
        {
            String grpName = (String)itr.next();
            m_availableGroups.add(grpName);
            if (p_selections.indexOf("'" + grpName + "'") != -1)
            {
                selectedIndexes.add(new Integer(curIndex));
            }
            curIndex++;
        }
        // Setting new list data drops any old selection, so the indexes collected above are
        // applied afterwards.
        m_listGroup.setListData(m_availableGroups.toArray());
        
        // convert the list of selected indexes to an array
        int numSelectedIndexes = selectedIndexes.size();
        int selectedIndexesArray[] = new int[numSelectedIndexes];

        for (int i = 0; i < numSelectedIndexes; i++)
        {
            selectedIndexesArray[i] = ((Integer)selectedIndexes.get(i)).intValue();
        }
        m_listGroup.setSelectedIndices(selectedIndexesArray);
	}
	

	
	public void saveTo(AlertFilter p_filter)
	{
		p_filter.setGroupsSelected(getSelectedGroups());
		p_filter.setUseGroupFilter(m_chkUseGroupFilter.isSelected());
	}




	
	
	/**
	 * Wraps each selected value in single quotes and joins them with commas, so A and B give
	 * "'A','B'". With nothing selected it returns an empty string, which X_refreshSelectedGroups
	 * matches against no group.
	 */
	public String getSelectedGroups()
	{
		String groupTxt = "";

		Object[] selectedRows = m_listGroup.getSelectedValues();
		int numSelected = selectedRows.length;
		
		if (numSelected > 0)
		{
			for (int i = 0; i < selectedRows.length; i++)
			{
				groupTxt+= "'" + selectedRows[i] + "'";
				if (i < selectedRows.length -1)
					groupTxt+= ",";
			}
		}
		
		return groupTxt;
	}
	
	/**
	 * The passed iterator is not used. The current selection is captured as a string before the
	 * list is rebuilt from the modifier, so groups that still exist stay selected.
	 */
	public void onGroupsChanged(Iterator p_groups) 
	{
		X_refreshSelectedGroups(getSelectedGroups());		
	}

	
	
	private void X_buildGUI(boolean p_usingAlertFilterPanel)
	{
	    JScrollPane scrollPane = new JScrollPane(m_listGroup);
	    scrollPane.setPreferredSize(new Dimension(40, 170));
	    
		JPanel main = null;
		// Only the layout used inside the alert filter panel shows the on/off checkbox. In the
		// other layout the checkbox is never added, yet setFrom and saveTo still read and write
		// it.
		if (p_usingAlertFilterPanel)
        {
			double[][] size = { {TableLayout.FILL},
								{TableLayout.PREFERRED, 5,TableLayout.FILL, 5, TableLayout.PREFERRED,
								 10, TableLayout.PREFERRED }};
			
			main = new JPanel( new TableLayout(size));
	        
			main.add(m_chkUseGroupFilter, "0,0");
			main.add(scrollPane, "0,2");
			main.add(m_btnClearSelection, "0,4");
			main.add(m_btnEditGroups, "0,6");
        }
		else
		{
			double[][] size = { {TableLayout.FILL},
								{TableLayout.FILL, 5, TableLayout.PREFERRED,
								 10, TableLayout.PREFERRED }};
			
			main = new JPanel( new TableLayout(size));						
			
			main.add(scrollPane, "0,0");
			main.add(m_btnClearSelection, "0,2");
			main.add(m_btnEditGroups, "0,4");
		}
		
		super.packagePanel("Group Selection", main);
	

		
		m_btnEditGroups.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				X_editGroups();
			}			
		});
		
		
		m_btnClearSelection.addActionListener(new ActionListener()			

		{
			public void actionPerformed(ActionEvent e) 
			{
				X_clearSelectedGroups();
			}
		});
		
	}

	protected void X_clearSelectedGroups() 
	{
		m_listGroup.clearSelection();
	}


	protected void X_editGroups()
	{
		AlertGroupEditDialog.createShowDialog(this, m_grpModifier);
	}


}
