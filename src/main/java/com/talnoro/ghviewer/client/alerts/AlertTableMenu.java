/*
 * Builds a menu with one item per AlertTableMenuOption, in the order getOptions yields them, and
 * passes a click on any item to each registered listener along with that item's option. Listeners
 * are called in the order they were added, and adding one already present has no effect.
 */
package com.talnoro.ghviewer.client.alerts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AlertTableMenu extends JMenu
{
    private final ArrayList m_listeners;

    public AlertTableMenu()
    {
        m_listeners = new ArrayList();

        X_buildMenu();
    }

    public void addAlertTableMenuListener(AlertTableMenuListener p_listener)
    {
        if( !m_listeners.contains(p_listener) )
            m_listeners.add(p_listener);
    }

    public void removeAlertTableMenuListener(AlertTableMenuListener p_listener)
    {
        m_listeners.remove(p_listener);
    }

    private void X_buildMenu()
    {
        Iterator iterator = AlertTableMenuOption.getOptions();
        while (iterator.hasNext())
        {
            AlertTableMenuOption option = (AlertTableMenuOption)iterator.next();

            JMenuItem menuItem = new JMenuItem( option.getDisplayText() );
            menuItem.setToolTipText( option.getToolTip() );
            // Each item gets its own listener bound to its option, so one dispatch method serves
            // all items.
            menuItem.addActionListener( new MenuActionListener(option) );
            add( menuItem );
        }
    }

    private void X_fireMenuItemSelected(AlertTableMenuOption p_option)
    {
        // Listeners run on the thread that delivers the action event, normally the Swing event
        // thread.
        for (int i = 0; i < m_listeners.size(); i++)
        {
            AlertTableMenuListener listener = (AlertTableMenuListener) m_listeners.get(i);
            listener.onMenuOptionSelected(p_option);
        }
    }

    private class MenuActionListener implements ActionListener
    {
        private final AlertTableMenuOption m_option;

        public MenuActionListener(AlertTableMenuOption p_option)
        {
            m_option = p_option;
        }

        public void actionPerformed(ActionEvent e)
        {
            X_fireMenuItemSelected(m_option);
        }
    }
}
