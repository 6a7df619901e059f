/*
 * Builds a menu of the counters that can be referenced, one item per counter. The constructor
 * fills the menu once from the list, and each item's listener reports that counter's id back to
 * the SubsourceCountersMenuListener passed in.
 */
package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

import com.talnoro.ghviewer.api.ICounter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SubsourceCountersMenu extends JMenu
{
    private final SubsourceCountersMenuListener m_listener;

    public SubsourceCountersMenu(List subsourceCtrs, SubsourceCountersMenuListener listener)
    {
        m_listener = listener;

        X_buildMenu(subsourceCtrs);
    }

    private void X_buildMenu(List ctrs)
    {
        Iterator cIt = ctrs.iterator();
        while(cIt.hasNext())
        {
            ICounter ctr = (ICounter) cIt.next();
            // A counter gets an item only if its type is 0 or 1 and it lacks attribute 16. For
            // example, a type 1 counter without that attribute is listed, and a type 2 counter is
            // skipped.
            if(ctr.getType() != 0 && ctr.getType() != 1 ||
               ctr.testAttribute(16))
            {
                continue;
            }
            // The item text is the id, which is what gets inserted, and the name is shown only as
            // the tooltip.
            JMenuItem item = new JMenuItem(ctr.getId());
            item.setToolTipText(ctr.getName());
            this.add(item);
            item.addActionListener(new MenuActionListener(ctr.getId()));
        }
    }

    private class MenuActionListener implements ActionListener
    {
        private final String m_id;

        public MenuActionListener(String id)
        {
            this.m_id = id;
        }

        public void actionPerformed(ActionEvent e)
        {
            m_listener.counterSelected(m_id);
        }
    }
}
