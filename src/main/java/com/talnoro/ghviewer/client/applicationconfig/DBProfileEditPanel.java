/*
 * Swing panel for editing one database profile: a top row holds the profile name, a spinner for
 * the maximum connection count and a Test Connection button, above the inherited connection panel.
 * setParameters copies a pool parameter object into the inherited fields, the name field and the
 * spinner. getParameters starts from the superclass result and writes the name and spinner value
 * onto it. The widgets are built in layoutPanel, which the constructor relies on having run before
 * its own body.
 */
package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.a3.a3GUI.ComponentProvider;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionParameters;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.jdbc.gui.ConnectionPoolPanel;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GHTextComponents;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

public class DBProfileEditPanel extends ConnectionPoolPanel
{
    /**
     * Field initializers run after super(...) returns; this one is only read when the test button
     * is pressed.
     */
    private final DbConnectionFactory m_dbFactory = new DbConnectionFactory();

    /**
     * Keep these fields without initializers: Java runs initializers after super(...) returns, so
     * one would reset a value already set from layoutPanel during superclass construction.
     */
    private AbstractAction m_testConn;

    private JTextField m_jtfProfileName;

    private JSpinner m_spinConnections;
    /**
     * Kept beside the spinner so values can be set and read as numbers.
     */
    private SpinnerNumberModel m_spinModelConnections;

    /**
     * Passing false for p_allowEditName locks the name field, so an edited profile keeps the pool
     * name the registry keys it by.
     */
    public DBProfileEditPanel(DbConnectionPoolParameters p_params, boolean p_allowEditName)
    {
        super(new DBProfileEditPanel.Provider());

        // m_jtfProfileName is only created in createBottomPanel, reached through layoutPanel, so
        // this line needs that to have happened inside super(...).
        m_jtfProfileName.setEnabled(p_allowEditName);

        m_connectionPanel.setDriverList(DriverTemplate.getTemplates());

        setParameters(p_params);
    }

    private void X_createActions()
    {
        m_testConn = new AbstractAction("Test Connection")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the connection part of the form is tested; the name and the connection
                // count are not read.
                DbConnectionParameters params = m_connectionPanel.getParameters();

                // Shows the factory's result in a modal message dialog parented to this panel.
                JOptionPane.showMessageDialog(DBProfileEditPanel.this, m_dbFactory.testConnection(params));
            }
        };
    }

    @Override
    public void setParameters(DbConnectionPoolParameters p_params)
    {
        // A null argument leaves every field as it was.
        if (p_params == null) return;

        super.setParameters(p_params);

        m_jtfProfileName.setText(p_params.getPoolName());
        m_spinModelConnections.setValue(p_params.getResolvedMaxConnections());
    }

    @Override
    public DbConnectionPoolParameters getParameters()
    {
        DbConnectionPoolParameters params = super.getParameters();
        params.setPoolName(m_jtfProfileName.getText());
        // The spinner number is stored as decimal text, e.g. 12 becomes "12"; the spinner model
        // keeps it within 2 to 256.
        params.setMaxConnections(Integer.toString(m_spinModelConnections.getNumber().intValue()));

        return params;
    }

    @Override
    protected void layoutPanel(ComponentProvider p_provider)
    {
        // Actions must exist before createBottomPanel, because the test button is built from
        // m_testConn there; p_provider is not used.
        X_createActions();

        this.setLayout(new BorderLayout());
        // Only the bottom panel is added, so the whole form is that one component.
        this.add(createBottomPanel(), BorderLayout.CENTER);
    }

    protected JPanel createBottomPanel()
    {
        JPanel bottom = new JPanel(new BorderLayout());

        Border b = null;
        b = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Connection Pool Parameters");
        bottom.setBorder(b);

        // Columns 0,2,4,6,8 hold the name label, the name field (which stretches), the
        // connections label, the spinner and the button, with 5 and 10 pixel gaps between them.
        // Only row 0 is used.
        double[][] dims = { { TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED },
                            { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } };
        JPanel panel = new JPanel(new TableLayout(dims));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Starts at 2, minimum 2, maximum 256, step 1; the editor's text field is made read-only
        // next, so the value changes only through the arrows.
        m_spinConnections = new JSpinner(m_spinModelConnections = new SpinnerNumberModel(2, 2, 256, 1));
        m_spinConnections.setPreferredSize(new Dimension(50, 20));
        ((JSpinner.DefaultEditor)m_spinConnections.getEditor()).getTextField().setEditable(false);

        m_jtfMaxConnections = GHTextComponents.create(new JTextField(5));
        m_jtfProfileName = new JTextField();

        panel.add(new JLabel("Name"), "0, 0");
        panel.add(m_jtfProfileName, "2, 0");
        panel.add(new JLabel("Connections"), "4, 0");
        panel.add(m_spinConnections, "6, 0");
        panel.add(new JButton(m_testConn), "8, 0");

        // The name row sits above the inherited connection panel, which takes the remaining space.
        bottom.add(m_connectionPanel, BorderLayout.CENTER);
        bottom.add(panel, BorderLayout.NORTH);

        return bottom;
    }

    /**
     * Hands the superclass fresh plain text fields to build its inputs from;
     * createInternalJTextComponent ignores p_each.
     */
    private static class Provider implements ComponentProvider
    {
        public GHTextComponent createJTextComponent()
        {
            return GHTextComponents.create(new JTextField());
        }

        public GHTextComponent createInternalJTextComponent(JComponent p_each)
        {
            return GHTextComponents.create(new JTextField());
        }
    };
}
