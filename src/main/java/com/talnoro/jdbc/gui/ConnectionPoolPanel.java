/*
 * Builds the Swing form for editing pool settings and converts between its fields and parameter
 * objects. setParameters copies values into the fields and getParameters builds fresh objects from
 * them, so the form keeps no parameter object of its own. The nested ConnectionPanel keeps its
 * template list and driver-class field in step both ways: choosing a template writes its class,
 * and showing a class selects the matching template. Because the constructor calls layoutPanel, an
 * override runs before a subclass's own fields are initialised.
 */
package com.talnoro.jdbc.gui;

import com.talnoro.a3.a3GUI.ComponentProvider;
import com.talnoro.jdbc.DbConnectionParameters;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.password.Password;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Edits the parameters of a connection pool: the connection itself (driver, URL, user, password) in
 * {@link #m_connectionPanel}, and the maximum number of connections. Subclasses change the layout by
 * overriding {@link #layoutPanel(ComponentProvider)}, which the constructor calls.
 */
public class ConnectionPoolPanel extends JPanel
{
    /** Driver, URL, user and password. */
    protected ConnectionPanel m_connectionPanel;

    /** The maximum number of connections. */
    protected GHTextComponent m_jtfMaxConnections;

    public ConnectionPoolPanel(ComponentProvider provider)
    {
        m_connectionPanel = new ConnectionPanel(provider);
        m_jtfMaxConnections = provider.createJTextComponent();
        // Called last, so an override finds both fields already created.
        layoutPanel(provider);
    }

    /**
     * Adds the connection panel and, below it, the maximum number of connections.
     */
    protected void layoutPanel(ComponentProvider provider)
    {
        setLayout(new BorderLayout());
        add(m_connectionPanel, BorderLayout.CENTER);
        // A 5-pixel gap separates the label from the field.
        JPanel max = new JPanel(new BorderLayout(5, 0));
        max.add(new JLabel("Max Connections"), BorderLayout.WEST);
        max.add(m_jtfMaxConnections.asComponent(), BorderLayout.CENTER);
        add(max, BorderLayout.SOUTH);
    }

    public void setParameters(DbConnectionPoolParameters params)
    {
        m_connectionPanel.setParameters(params);
        m_jtfMaxConnections.setText(params.getMaxConnections());
    }

    /**
     * @return new parameters from the fields; the pool name is not set.
     */
    public DbConnectionPoolParameters getParameters()
    {
        // Driver, URL and user come trimmed from the connection panel; the maximum is taken
        // exactly as typed.
        DbConnectionParameters cp = m_connectionPanel.getParameters();
        return new DbConnectionPoolParameters(cp.getDriverClass(), cp.getURL(), cp.getUser(), cp.getPassword(),
                                              m_jtfMaxConnections.getText());
    }

    /**
     * The connection fields. Choosing a driver from the list fills in its driver class, and its sample
     * URL when the URL is empty; any other driver class can be typed in.
     */
    public static class ConnectionPanel extends JPanel
    {
        /**
         * A typed driver class that no template has leaves this list with no selection.
         */
        private final JComboBox<DriverTemplate> m_driverList = new JComboBox<DriverTemplate>();
        private final GHTextComponent m_jtfDriverClass;
        private final GHTextComponent m_jtfURL;
        private final GHTextComponent m_jtfUser;
        private final JPasswordField m_jpfPassword = new JPasswordField();

        public ConnectionPanel(ComponentProvider provider)
        {
            super(new GridBagLayout());
            m_jtfDriverClass = provider.createJTextComponent();
            m_jtfURL = provider.createJTextComponent();
            m_jtfUser = provider.createJTextComponent();

            // Fires on a user's choice and also when code changes the selection, as
            // removeAllItems, addItem and setSelectedIndex do.
            m_driverList.addActionListener(e -> X_driverChosen());

            X_addRow(0, "Database", m_driverList);
            X_addRow(1, "Driver Class", m_jtfDriverClass.asComponent());
            X_addRow(2, "URL", m_jtfURL.asComponent());
            X_addRow(3, "User", m_jtfUser.asComponent());
            X_addRow(4, "Password", m_jpfPassword);
        }

        private void X_addRow(int row, String label, JComponent field)
        {
            // gridx keeps its default, RELATIVE, so the label lands at the start of its row; the
            // field then goes to column 1.
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row;
            c.insets = new Insets(2, 2, 2, 5);
            c.anchor = GridBagConstraints.WEST;
            add(new JLabel(label), c);
            c.gridx = 1;
            // Only the field column takes extra width, so labels keep their preferred size.
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(field, c);
        }

        private void X_driverChosen()
        {
            DriverTemplate drv = (DriverTemplate) m_driverList.getSelectedItem();
            // Null after the list is emptied or set to no selection, as removeAllItems and
            // X_showDriver do; the fields are then left as they are.
            if (drv == null)
            {
                return;
            }
            m_jtfDriverClass.setText(drv.getDriverClass());
            // A URL already entered is never replaced by a sample URL.
            if (m_jtfURL.getText().trim().isEmpty())
            {
                m_jtfURL.setText(drv.getURL());
            }
        }

        /**
         * Replaces the drivers offered in the list. A driver class already entered is kept; otherwise
         * the first driver is chosen.
         */
        public void setDriverList(DriverTemplate[] templates)
        {
            // Read before the list is rebuilt, because adding the first template selects it and
            // X_driverChosen overwrites the class field.
            String driverClass = m_jtfDriverClass.getText();
            m_driverList.removeAllItems();
            for (DriverTemplate drv : templates)
            {
                m_driverList.addItem(drv);
            }
            // With no class entered, the first template chosen by addItem stays, with its class
            // filled in and its sample URL too when the URL is empty.
            if (!driverClass.isEmpty())
            {
                X_showDriver(driverClass);
            }
        }

        public void setParameters(DbConnectionParameters params)
        {
            // The URL is set before the driver so the selection change in X_showDriver finds it
            // filled and leaves it alone.
            m_jtfURL.setText(params.getURL());
            X_showDriver(params.getDriverClass());
            m_jtfUser.setText(params.getUser());
            Password pw = params.getPassword();
            // A missing password clears the field.
            m_jpfPassword.setText(pw == null ? "" : pw.getPlainTextPassword());
        }

        /** Sets the driver class and chooses the driver of the list that has it, or none. */
        private void X_showDriver(String driverClass)
        {
            // Clearing first means a class without a template shows no selection; the listener
            // sees nothing selected and changes nothing.
            m_driverList.setSelectedIndex(-1);
            for (int i = 0; i < m_driverList.getItemCount(); i++)
            {
                // Exact, case-sensitive match with no break, so if several templates share the
                // class, the last one stays selected.
                if (m_driverList.getItemAt(i).getDriverClass().equals(driverClass))
                {
                    m_driverList.setSelectedIndex(i);
                }
            }
            // Set after the selection, whose listener writes the template's class, so the field
            // always ends with the given class.
            m_jtfDriverClass.setText(driverClass);
        }

        /**
         * @return new parameters from the fields.
         */
        public DbConnectionParameters getParameters()
        {
            Password pw = new Password();
            // A fresh Password on each call, holding the field's text untrimmed, unlike the other
            // fields.
            pw.setPassword(new String(m_jpfPassword.getPassword()));
            return new DbConnectionParameters(m_jtfDriverClass.getText().trim(), m_jtfURL.getText().trim(),
                                              m_jtfUser.getText().trim(), pw);
        }
    }
}
