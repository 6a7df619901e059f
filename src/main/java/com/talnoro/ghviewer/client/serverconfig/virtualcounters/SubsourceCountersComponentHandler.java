/*
 * Lets a text component insert counter references from a popup menu. The constructor builds a
 * SubsourceCountersMenu from the given counter list with this handler as its listener, and shows
 * it at the mouse point when PopupAdapter reports a popup press. Picking an item calls
 * counterSelected, which wraps the counter id in %% markers and puts it in place of the current
 * selection, or at the caret when nothing is selected.
 */
package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

import com.talnoro.utils.genericGUI.PopupAdapter;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

public class SubsourceCountersComponentHandler implements SubsourceCountersMenuListener
{
    private final JTextComponent      m_component;
    private final List                m_counters;
    private final SubsourceCountersMenu m_menu;

    public SubsourceCountersComponentHandler(JTextComponent component, List subsourceCtrs)
    {
        m_component = component;
        m_counters = subsourceCtrs;

        m_menu = new SubsourceCountersMenu(m_counters, this);
        m_component.addMouseListener(new PopupAdapter()
        {
            protected void popupPressed(MouseEvent e)
            {
                // An empty menu is never shown, so a list with no eligible counters gives no
                // popup.
                if(m_menu.getMenuComponentCount() != 0)
                {
                    m_menu.getPopupMenu().show(m_component, e.getX(), e.getY());
                }
            }
        });
    }


    public JTextComponent getComponent()
    {
        return m_component;
    }

    public void counterSelected(String name)
    {
        X_replaceText("%%" + name + "%%");
    }

    private void X_replaceText(String text)
    {
        try
        {
            // With "x+foo" and "foo" selected, start is 2 and end is 5, so three characters are
            // removed. Choosing "cpu" then inserts "%%cpu%%" at offset 2, giving "x+%%cpu%%". With
            // no selection, start equals end and only the insert runs.
            int start = m_component.getSelectionStart();
            int end = m_component.getSelectionEnd();
            int selLength = end - start;
            if(end > start)
            {
                m_component.getDocument().remove(start, selLength);
            }
            m_component.getDocument().insertString(start, text, new SimpleAttributeSet());
        }
        catch(BadLocationException e)
        {
        }
    }
}
