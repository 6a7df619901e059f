package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.jdbc.DbConnectionPoolParameters;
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
 * This class will be used for creating or editing database profiles. Hence
 * it's must be constructed either with some parameters for editting and
 * being able to guarantee that there are no clashes of the names of the profiles.
 */
public class DBProfileEditDialog extends JDialog
{
    private final JButton m_btnOK = new JButton( "OK");
    private final JButton m_btnCancel = new JButton( "Cancel");

    private final DBProfileEditPanel m_profileEditPanel;
    private DbConnectionPoolParameters m_connectionParams = null;
    private DBProfileRegistry m_registry = null;
    private final boolean m_allowNameEdit;

    /**
     * Will display the GUI to the user for creating
     * or editting a database profile.
     *
     * @param   p_parent the component the dialog is shown for
     * @param   p_dbParameters the parameters to edit
     * @param   p_profileRegistry the registry used to check for existing profile names
     * @param   p_allowNameEdit whether the profile name can be edited
     * @return  the entered parameters, or null if the dialog was cancelled
     */
    public static DbConnectionPoolParameters showDialog( final Component p_parent,
                                                  final DbConnectionPoolParameters p_dbParameters,
                                                  final DBProfileRegistry p_profileRegistry,
                                                  final boolean p_allowNameEdit)
    {
        // The dialog is owned by the frame containing p_parent. Swing falls back to its shared
        // root frame when there is none.
        final Frame frame = JOptionPane.getFrameForComponent( p_parent);

        final DBProfileEditDialog dialog = new DBProfileEditDialog( frame, p_dbParameters, p_profileRegistry, p_allowNameEdit);

        GeneralGUIUtils.centreOnParent( dialog, frame);

        // The dialog is modal, so this call blocks until OK with valid input or Cancel hides it.
        dialog.setVisible( true);

        // Null unless OK passed every check, since only that path sets m_connectionParams. Cancel
        // and closing the window both give null.
        return dialog.getConnectionParams();
    }

    /**
     * Get the fields from the panel. The panel will have already been
     * verified in the sense that the parameters will have a driver.
     *
     * @return   The parameters.
     */
    private DbConnectionPoolParameters getConnectionParams()
    {
        return m_connectionParams;
    }

    private DBProfileEditDialog( final Frame p_frame,
                    final DbConnectionPoolParameters p_dbParameters,
                    final DBProfileRegistry p_registry,
                    final boolean p_allowNameEdit)
    {
        super( p_frame, "Edit Database Profile", true);

        m_registry = p_registry;
        m_allowNameEdit = p_allowNameEdit;

        m_profileEditPanel = new DBProfileEditPanel( p_dbParameters, p_allowNameEdit);

        // OK button pushed
        m_btnOK.addActionListener( new ActionListener()
        {
            public void actionPerformed( final ActionEvent e)
            {
                X_retrieveParameters();
            }
        });

        // Cancel button done, so just close the current form
        m_btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed( final ActionEvent p_event)
            {
                // Hides the dialog without storing any parameters, so showDialog returns null.
                setVisible( false);
            }
        });
        final JPanel btnPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT));
        btnPanel.add( m_btnOK);
        btnPanel.add( m_btnCancel);

        getContentPane().add( m_profileEditPanel, BorderLayout.CENTER);
        getContentPane().add( btnPanel, BorderLayout.SOUTH);
        pack();
        // Width is fixed at 450 px; the height comes from pack.
        setSize( 450, getHeight());
    }

    /**
     * Called when the user presses the OK button to check fields are correct and valid.
     */
    protected void X_retrieveParameters()
    {
        // Checks run in order: driver, then empty name, then name clash. The first failure shows
        // an error and keeps the dialog open.
        final DbConnectionPoolParameters tmpParams = m_profileEditPanel.getParameters();
        final String driverClass = tmpParams.getDriverClass();
        final String profileName = tmpParams.getPoolName();

        if( driverClass == null || driverClass.length() == 0)
        {
            JOptionPane.showMessageDialog( this, "Driver class name is required",
            "Invalid parameters", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if( profileName.length() == 0)
        {
            JOptionPane.showMessageDialog( this, "Database profile name cannot be empty",
            "Invalid parameters", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // we can arrive here in two options
        // - new database profile
        // - edit the connection parameters of the current if it doesn't exist
        if( m_allowNameEdit && m_registry.profileExists( profileName))
        {
           // A clash is checked only when the name is editable. With a fixed name the check is
           // skipped, so an existing profile can be saved under its own name.
           JOptionPane.showMessageDialog( this, "The database profile name already exists - " + profileName,
            "Invalid parameters", JOptionPane.ERROR_MESSAGE);
           return;
        }

        // Reached only when all checks pass; storing the parameters is what makes showDialog
        // return them.
        m_connectionParams = tmpParams;

        // valid name and driver class so this is a successful dismissal of the form
        setVisible( false);
    }
}
