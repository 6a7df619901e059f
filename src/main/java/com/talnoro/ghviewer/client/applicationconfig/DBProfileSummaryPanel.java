/*
 * Swing panel that lists the registry's profiles in a sorted combo box and shows the selected
 * profile's connection details. Buttons create, edit, copy, remove and test profiles, each through
 * a one-character action command that actionPerformed dispatches on. Edits go through
 * DBProfileEditDialog and then storeProfile, after which the combo model and the button states are
 * updated. X_buildState enables buttons from the item count and from whether the selected
 * profile's datastore has reserved data views. The combo model must hold only names the registry
 * knows, because X_buildState looks up the selected profile without a null check.
 */
package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.jdbc.DbConnectionPoolParameters;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DBProfileSummaryPanel extends JPanel implements ActionListener
{
	/**
	 * Action command characters; actionPerformed reads only the first character, so each must be
	 * distinct.
	 */
	private final static char BTN_CMD_TEST = 'T';
    private final static char BTN_CMD_COPY = 'C';
    private final static char BTN_CMD_DELETE = 'D';
    private final static char BTN_CMD_EDIT = 'E';
    private final static char BTN_CMD_NEW = 'N';

	private DBProfileRegistry m_registry;

    private JLabel m_lblMaxConnections = new JLabel();
    private JLabel m_lblDriver = new JLabel();
    private JLabel m_lblUrl = new JLabel();
    private JLabel m_lblUser = new JLabel();
    private JLabel m_lblProfileStatus = new JLabel();

    private JButton m_btnNew = new JButton("New");
    private JButton m_btnEdit = new JButton("Edit");
    private JButton m_btnDelete = new JButton("Remove");
    private JButton m_btnCopy = new JButton("Copy");
    private JButton m_btnTest = new JButton("Test");

    private JComboBox m_comProfiles = new JComboBox();
    /**
     * Keeps names in String order and drops duplicates; installed on the combo box in
     * refreshPanel.
     */
    private SortedComboBoxModel m_comModelProfiles = new SortedComboBoxModel();

    public DBProfileSummaryPanel(DBProfileRegistry p_registry)
    {
        m_registry = p_registry;
        X_buildGUI();
        refreshPanel();
    }

    /**
     * Rebuilds the list from the registry, then selects the active profile or, when none is set,
     * the first entry.
     */
    public void refreshPanel()
    {
        m_comModelProfiles.removeAllElements();

        Set<String> names = m_registry.getProfileNames();

        for (String name : names)
        {
        	m_comModelProfiles.addElement(name);
        }

        m_comProfiles.setModel(m_comModelProfiles);

        String activeProfile = m_registry.getActiveProfile();

        if (m_comProfiles.getItemCount() > 0)
        {
        	if ((activeProfile == null) || (activeProfile.length() <= 0))
        	{
        		m_comProfiles.setSelectedIndex(0);
        	}
        	else
        	{
        		m_comProfiles.setSelectedItem (m_registry.getActiveProfile());
        	}

	        X_selectProfile((String)m_comProfiles.getSelectedItem());
        }
        else
        {
        	// With no profiles the labels are not cleared here; X_buildState turns off Test, Edit,
        	// Copy and Remove, leaving only New.
        	X_buildState();
        }
    }

    public void actionPerformed(ActionEvent p_event)
    {
        // Only the first character of the command picks the case; any other character does
        // nothing.
        char cmd = p_event.getActionCommand().charAt(0);

        String profileName = (String)m_comProfiles.getSelectedItem();

        switch (cmd)
        {
            case BTN_CMD_NEW:
            {
                // New starts the dialog from null parameters with the name editable.
                X_editProfile(null, true);
                break;
            }
            case BTN_CMD_EDIT:
            {
                // Edit locks the name so the profile keeps its key, while Copy passes stored
                // parameters with the name editable, so saving under a new name stores a separate
                // profile.
                X_editProfile(m_registry.getDbParameters(profileName), false);
                break;
            }
            case BTN_CMD_DELETE:
            {
                X_deleteProfile(profileName);
                break;
            }
            case BTN_CMD_COPY:
            {
                X_copyProfile(profileName);
                break;
            }
            case BTN_CMD_TEST:
            {
                X_testProfile(profileName);
                break;
            }
            default: break;
        }
    }

    private void X_testProfile (String p_profileName)
    {
		JOptionPane.showMessageDialog (DBProfileSummaryPanel.this, m_registry.testProfileConnection(p_profileName));
    }

    private void X_deleteProfile(String p_profileName)
    {
    	try
    	{
	        m_registry.removeProfile(p_profileName);
    	}
    	catch (DBProfileRegistryException e)
    	{
    		//todo inform user through message dialog
    	}
        m_comModelProfiles.removeElement(p_profileName);

        // Buttons are recalculated for whatever item the combo box now selects.
        X_buildState();
    }

    /**
     * Opens the editor on the stored parameters with the name editable; a missing profile shows an
     * error dialog instead.
     */
    private void X_copyProfile(String p_profileName)
    {
        DbConnectionPoolParameters params = m_registry.getDbParameters(p_profileName);

        if (params == null)
        {
        	JOptionPane.showMessageDialog (DBProfileSummaryPanel.this, "Failed to copy profile: " + p_profileName,
        			"Error copying profile", JOptionPane.ERROR_MESSAGE);
        	return;
        }

        X_editProfile(params, true);
    }

    private void X_editProfile(final DbConnectionPoolParameters p_connectionParams, boolean p_allowEditName)
    {
        final DbConnectionPoolParameters newParams = DBProfileEditDialog.showDialog(this, p_connectionParams, m_registry, p_allowEditName);

        // A null result from the dialog stores nothing and leaves the buttons as they were.
        if (newParams == null) return;

        String profileName = newParams.getPoolName();

        try
        {
        	m_registry.storeProfile(newParams);

            // The sorted model ignores a name it already holds, so updating an existing profile
            // does not list it twice.
            m_comModelProfiles.addElement(profileName);
            m_comProfiles.setSelectedItem(profileName);
        }
        catch (DBProfileRegistryException e)
        {
        	JOptionPane.showMessageDialog (this, "Failed to store profile: " + profileName + " - " + e.getMessage(),
        			"Error storing profile", JOptionPane.ERROR_MESSAGE);

        	// An edit that failed has closed its profile (DBProfile.updateParams): it goes too.
        	if (m_registry.getDbParameters(profileName) == null) X_deleteProfile(profileName);
        }

        X_buildState();
    }

    /**
     * Test needs a selection and Copy at least one profile. Edit also needs the selection
     * unreferenced, and Remove needs two or more profiles plus an unreferenced selection, so a
     * lone profile can be edited but not removed.
     */
    private void X_buildState()
    {
        int numProfiles = m_comProfiles.getItemCount();

        boolean selectedProfileIsReferenced = false;
        String selectedProfile = (String)m_comProfiles.getSelectedItem();

        if (selectedProfile != null)
        {
        	DBProfile profile = m_registry.getProfile(selectedProfile);
        	// getProfile is not null-checked here, so the selected name must be registered.
        	selectedProfileIsReferenced = profile.getDataStore().hasReservedDataViews();
        }

        m_btnTest.setEnabled(selectedProfile != null);
        m_btnEdit.setEnabled(numProfiles > 0 && !selectedProfileIsReferenced);
        m_btnCopy.setEnabled(numProfiles > 0);
        m_btnDelete.setEnabled(numProfiles > 1 && !selectedProfileIsReferenced);

        m_lblProfileStatus.setText(selectedProfileIsReferenced ? "Profile is currently locked as it is being referenced in the workspace" : "");
    }

    private void X_buildGUI()
    {
        // Any selection change refreshes the summary for the new name.
        m_comProfiles.addActionListener (new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        X_selectProfile((String)m_comProfiles.getSelectedItem());
                    }
                });

        // Row 0 holds the label and combo, row 2 the summary spanning all three columns and row 4
        // the buttons; rows 1 and 3 are 10- and 5-pixel gaps.
        double[][] size =
        {
            {TableLayout.PREFERRED, 5, TableLayout.FILL},
            {TableLayout.PREFERRED, 10, TableLayout.FILL, 5, TableLayout.PREFERRED}
        };

        JPanel profileSelector = new JPanel (new TableLayout(size));

        profileSelector.setBorder (BorderFactory.createCompoundBorder (
                BorderFactory.createTitledBorder("Database Profile Summary"),
                BorderFactory.createEmptyBorder (5, 5, 5, 5)));

        profileSelector.add (new JLabel ("Profile"), "0,0");
        profileSelector.add (m_comProfiles, "2,0");

        profileSelector.add (X_createSummaryPanel(), "0,2,2,2");
        profileSelector.add (X_createButtonPanel(), "0,4,2,4");

        this.setLayout (new BorderLayout(5, 5));
        this.add (profileSelector, BorderLayout.CENTER);
    }

    private Component X_createButtonPanel()
    {
        m_btnNew.setActionCommand(String.valueOf(BTN_CMD_NEW));
        m_btnNew.addActionListener(this);

        m_btnEdit.setActionCommand(String.valueOf(BTN_CMD_EDIT));
        m_btnEdit.addActionListener(this);

        m_btnDelete.setActionCommand(String.valueOf(BTN_CMD_DELETE));
        m_btnDelete.addActionListener(this);

        m_btnCopy.setActionCommand(String.valueOf(BTN_CMD_COPY));
        m_btnCopy.addActionListener(this);

        m_btnTest.setActionCommand(String.valueOf(BTN_CMD_TEST));
        m_btnTest.addActionListener(this);

        // New, Edit, Copy and Remove take columns 0, 2, 4 and 6 with 5-pixel gaps; the FILL column
        // 7 pushes Test in column 8 to the right edge.
        double[][] size =
        {
            {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
            {TableLayout.PREFERRED}
        };

        JPanel btnPanel = new JPanel (new TableLayout(size));

        btnPanel.add (m_btnNew, "0,0");
        btnPanel.add (m_btnEdit, "2,0");
        btnPanel.add (m_btnCopy, "4,0");
        btnPanel.add (m_btnDelete, "6,0");
        btnPanel.add (m_btnTest, "8,0");

        return btnPanel;
    }

    private JPanel X_createSummaryPanel()
    {
        m_lblMaxConnections.setForeground (Color.blue);
        m_lblDriver.setForeground (Color.blue);
        m_lblUrl.setForeground (Color.blue);
        m_lblUser.setForeground (Color.blue);
        m_lblProfileStatus.setForeground (Color.RED);
        m_lblProfileStatus.setPreferredSize(new Dimension(100,15));

        // Label and value pairs use rows 0, 2, 4 and 6; the status line spans all three columns in
        // row 8.
        double[][] size =
        {
            {TableLayout.PREFERRED, 10, TableLayout.FILL},
            {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 15, TableLayout.PREFERRED}
        };

        JPanel summary = new JPanel (new TableLayout(size));
        summary.setBackground (Color.WHITE);

        summary.add (new JLabel ("Maximum Connections"), "0,0");
        summary.add (m_lblMaxConnections, "2,0");

        summary.add (new JLabel ("Database Driver"), "0,2");
        summary.add (m_lblDriver, "2,2");

        summary.add (new JLabel ("Database URL"), "0,4");
        summary.add (m_lblUrl, "2,4");

        summary.add (new JLabel ("User Name"), "0,6");
        summary.add (m_lblUser, "2,6");

        summary.add (m_lblProfileStatus, "0, 8, 2, 8");

        summary.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
        return summary;
    }

    /**
     * An unknown or null name blanks the labels and returns without recalculating the buttons.
     */
    private void X_selectProfile (String p_profileName)
    {
        DbConnectionPoolParameters profileParams = m_registry.getDbParameters (p_profileName);

        if (profileParams == null)
        {
            X_ResetSummary();
            return;
        }

        // The maximum is shown as the stored text, e.g. the "8" the edit panel writes.
        m_lblMaxConnections.setText (profileParams.getMaxConnections());
        m_lblUrl.setText (profileParams.getURL());
        m_lblDriver.setText (profileParams.getDriverClass());
        m_lblUser.setText (profileParams.getUser());

        X_buildState();
    }

    private void X_ResetSummary()
    {
        String empty = "";

        m_lblMaxConnections.setText (empty);
        m_lblUrl.setText (empty);
        m_lblDriver.setText (empty);
        m_lblUser.setText (empty);
        m_lblProfileStatus.setText(empty);
    }

    /**
     * Inserts each new String before the first element that sorts after it by String.compareTo,
     * which is case-sensitive, so "Zeta" comes before "alpha". Adding "beta" to [alpha, gamma]
     * puts it at index 1, and a name already present is ignored.
     */
    private class SortedComboBoxModel extends DefaultComboBoxModel
    {
        public void addElement(Object p_obj)
        {
            int total = getSize();

            if (getIndexOf(p_obj) >= 0)
            {
                return;
            }

            for (int i = 0; i < total; i++)
            {
                //I'm sure comparing string might be a bit dodgy
                //may be should be performed on profile structure
                //now while this is only for dbhandles - could cause issues elsewhere
                //as if comparing is by profileid instead of name the sort could be different

                //investigate...

                if (((String)p_obj).compareTo((String)getElementAt(i)) < 0)
                {
                    insertElementAt (p_obj, i);
                    return;
                }
            }

            super.addElement(p_obj);
        }
    }
}
