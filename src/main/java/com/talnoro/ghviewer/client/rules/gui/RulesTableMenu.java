/*
 * Swing menu with one item per rules menu option, which forwards each item's selection to the
 * registered RulesTableMenuListener objects as the matching RulesTableMenuOption. Items are built
 * once in the constructor from RulesTableMenuOption.getOptions() and stored at the index given by
 * each option's id, so setMenuItemEnabled takes an option id rather than a menu position.
 */
package com.talnoro.ghviewer.client.rules.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A Rules menu holding an item for each rules menu option.
 */
public class RulesTableMenu extends JMenu
{
	/**
	 * Indexed by option id, not by menu order: the menu shows Add, Edit, Copy, Delete, Disable,
	 * Enable, while the array holds them in id order. Ids must be distinct and lie between 0 and
	 * the option count minus one.
	 */
	private JMenuItem[] m_menuItems;
	
	/**
	 * The listeners notified when a menu option is selected.
	 */
	private final ArrayList m_listeners = new ArrayList();
    
	public RulesTableMenu()
	{
		X_buildMenu();
	}

    public void addMenuListener(RulesTableMenuListener p_listener)
    {
        // A listener already registered is not added again, so it is notified only once per
        // selection.
        if (!m_listeners.contains(p_listener))
        {
            m_listeners.add(p_listener);
        }
    }

    public void removeMenuListener(RulesTableMenuListener p_listener)
    {
        m_listeners.remove(p_listener);
    }
    
    private void X_buildMenu()
    {
    	Vector<RulesTableMenuOption> options = RulesTableMenuOption.getOptions();
    	m_menuItems = new JMenuItem[options.size()];
    	Iterator<RulesTableMenuOption> itr = options.iterator();
    	while(itr.hasNext())
    	{
    		RulesTableMenuOption option = itr.next();
    		int id = option.getOptionId();
    		m_menuItems[id] = new JMenuItem(option.getDisplayText());
    		m_menuItems[id].setToolTipText(option.getToolTip());
    		m_menuItems[id].addActionListener(new MenuActionListener(option));
        	add(m_menuItems[id]);
    	}
    }

    private class MenuActionListener implements ActionListener
    {
    	private final RulesTableMenuOption m_option;
    	public MenuActionListener(RulesTableMenuOption p_option)
    	{
    		m_option = p_option;
    	}
    	public void actionPerformed(ActionEvent p_event)
		{
    		// -- notify the listeners
            X_fireMenuItemSelected(m_option);
		}
    }

    
    private void X_fireMenuItemSelected(RulesTableMenuOption p_option)
    {
        int count = m_listeners.size();
        // Listeners are notified in registration order.
        for (int ii = 0; ii < count; ii++)
        {
        	((RulesTableMenuListener)m_listeners.get(ii)).onMenuOptionSelected(p_option);
        }
    }

    /**
     * Enable/disable menu items.
     * @param p_menuItemId - the id of the option
     * {@link RulesTableMenuOption#getOptionId()}.
     * @param p_enabled
     */
    public void setMenuItemEnabled(int p_menuItemId, boolean p_enabled)
    {
    	// p_menuItemId is an option id such as OPTION_DELETE_ID; an id outside the array raises
    	// ArrayIndexOutOfBoundsException.
    	m_menuItems[p_menuItemId].setEnabled(p_enabled);
    }
}
