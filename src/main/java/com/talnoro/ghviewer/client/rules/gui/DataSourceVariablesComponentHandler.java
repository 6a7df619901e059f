/*
 * Attaches a data-source variable popup menu to a text component. When a variable is picked, its
 * name wrapped in double percent markers replaces the current selection, or is inserted at the
 * caret if nothing is selected.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.utils.genericGUI.PopupAdapter;

import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

public class DataSourceVariablesComponentHandler implements DataSourceVariablesMenuListener
{
    private final JTextComponent m_component;
    private final DataSourceVariables m_variables;
    private final DataSourceVariablesMenu m_menu;

    public DataSourceVariablesComponentHandler(JTextComponent component, DataSourceVariables variables)
    {
        m_component = component;
        m_variables = variables;

        m_menu = new DataSourceVariablesMenu(m_variables);
        // Registering itself routes menu choices to variableSelected.
        m_menu.addDataSourceVariablesMenuListener(this);

        m_component.addMouseListener(new PopupAdapter()
        {
            protected void popupPressed(MouseEvent e)
            {
                // The menu opens at the mouse position within the component.
                m_menu.getPopupMenu().show(m_component, e.getX(), e.getY());
            }
        });
    }

    public JTextComponent getComponent()
    {
        return m_component;
    }

    public void variableSelected(String name)
    {
        // A variable named "A.cpu" is inserted as "%%A.cpu%%".
        X_replaceText("%%" + name + "%%");
    }

    private void X_replaceText(String text)
    {
        try
        {
            int start = m_component.getSelectionStart();
            int end = m_component.getSelectionEnd();
            int selLength = end - start;

            // With no selection, start equals end, so nothing is removed and the text goes in at
            // the caret.
            if (end > start)
            {
                m_component.getDocument().remove(start, selLength);
            }

            m_component.getDocument().insertString(start, text, new SimpleAttributeSet());
        }
        catch (BadLocationException bl)
        {
            // not an issue
        }
    }
}
