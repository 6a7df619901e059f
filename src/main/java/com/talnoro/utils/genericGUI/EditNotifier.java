/*
 * Attaches this one listener object to the Swing input components found under a root, so that any
 * change, whether typed or made in code, calls a single onEdit handler. create walks the root's
 * children once. X_watch picks the listener type that fits each component and, when asked,
 * descends into containers. Every event ends in m_handler with no detail passed on. Listeners are
 * never removed, and the root itself is not inspected.
 */
package com.talnoro.utils.genericGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

/**
 * Calls a handler whenever an input component under a root is edited: text changes, toggle
 * button and combo box selections, spinner values and table cells. Plain push buttons are not
 * edits. Only components present when create is called are watched.
 */
public final class EditNotifier implements DocumentListener, ItemListener, ChangeListener, TableModelListener
{
    /**
     * Receives the edits.
     */
    public interface OnEditHandler
    {
        void onEdit();
    }

    private final OnEditHandler m_handler;

    private EditNotifier(OnEditHandler handler)
    {
        m_handler = handler;
    }

    /**
     * Starts watching the components inside root.
     *
     * @param recursive true to watch the whole tree under root, false for its direct children only
     */
    public static EditNotifier create(OnEditHandler handler, Component root, boolean recursive)
    {
        EditNotifier notifier = new EditNotifier(handler);
        if (root instanceof Container)
        {
            // With recursive false only these direct children are seen, so a table held in a
            // scroll pane is not reached, because only the scroll pane is a direct child.
            for (Component c : ((Container)root).getComponents())
            {
                notifier.X_watch(c, recursive);
            }
        }
        return notifier;
    }

    private void X_watch(Component c, boolean recursive)
    {
        if (c instanceof JTextComponent)
        {
            ((JTextComponent)c).getDocument().addDocumentListener(this);
        }
        else if (c instanceof AbstractButton && !(c instanceof JButton))
        {
            ((AbstractButton)c).addItemListener(this);
        }
        else if (c instanceof JComboBox)
        {
            ((JComboBox<?>)c).addItemListener(this);
        }
        else if (c instanceof JSpinner)
        {
            ((JSpinner)c).addChangeListener(this);
            // Returning here skips the spinner's editor text field, whose document would otherwise
            // report each value change a second time.
            return;
        }
        else if (c instanceof JTable)
        {
            ((JTable)c).getModel().addTableModelListener(this);
        }
        // An editable combo box's editor field is not descended into; the combo reports through
        // its item events instead.
        if (recursive && c instanceof Container && !(c instanceof JComboBox))
        {
            for (Component child : ((Container)c).getComponents())
            {
                X_watch(child, true);
            }
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        m_handler.onEdit();
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        m_handler.onEdit();
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        // Attribute changes in styled documents also count as edits.
        m_handler.onEdit();
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // A combo box reports the deselected item too; one edit is enough.
        if (e.getStateChange() == ItemEvent.SELECTED || !(e.getSource() instanceof JComboBox))
        {
            // Toggle buttons pass both SELECTED and DESELECTED through, so a switch inside a radio
            // group reports two edits.
            m_handler.onEdit();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        m_handler.onEdit();
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // Only the model the table held when create ran is watched; a model set on the table later
        // is not.
        m_handler.onEdit();
    }
}
