/*
 * Builds a menu with one scrollable submenu per variable type and one item per variable, showing
 * its display name and tooltip. Choosing an item passes the variable's full name to every
 * registered listener, in registration order.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.utils.genericGUI.ScrollableJMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DataSourceVariablesMenu extends JMenu
{
    /**
     * Holds no duplicates, because add checks before inserting.
     */
    private final ArrayList m_listeners = new ArrayList();

    public DataSourceVariablesMenu(DataSourceVariables variables)
    {
        X_buildMenu(variables);
    }

    public void addDataSourceVariablesMenuListener(DataSourceVariablesMenuListener listener)
    {
        // A listener added twice is still notified only once per choice.
        if (! m_listeners.contains(listener))
        {
            m_listeners.add(listener);
        }
    }

    public void removeDataSourceVariablesMenuListener(DataSourceVariablesMenuListener listener)
    {
        m_listeners.remove(listener);
    }

    private void X_buildMenu(DataSourceVariables variables)
    {
        for (Iterator types = variables.getTypes(); types.hasNext();)
        {
            String type = (String)types.next();

            JMenu typeMenu = new ScrollableJMenu(type);

            for (Iterator vars = variables.getVariables(type); vars.hasNext();)
            {
                DatasourceVariable var = (DatasourceVariable)vars.next();

                JMenuItem item = new JMenuItem(var.getDisplayName());
                item.setToolTipText(var.getToolTip());
                typeMenu.add(item);

                // Each item gets its own listener that captures that variable's name.
                item.addActionListener(new MenuActionListener(var.getName()));
            }

            add(typeMenu);
        }
    }

    private void X_fireVariableSelected(String name)
    {
        // Calls listeners in the order they were registered.
        for (int i = 0; i < m_listeners.size(); i++)
        {
            ((DataSourceVariablesMenuListener)m_listeners.get(i)).variableSelected(name);
        }
    }

    private class MenuActionListener implements ActionListener
    {
        private final String m_name;

        public MenuActionListener(String name)
        {
            m_name = name;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Calls the enclosing menu's private method, so the choice reaches the menu's listener
            // list.
            X_fireVariableSelected(m_name);
        }
    }
}
