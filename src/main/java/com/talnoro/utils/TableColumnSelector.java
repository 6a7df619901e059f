/*
 * Adds a header popup that hides and shows the columns of one JTable. The constructor records the
 * columns present at that moment, in order; this list is what the menu offers and the reference
 * for putting a shown column back in place. Hiding removes a column from the column model, but it
 * stays in that list. Each popup is built fresh from the model, so its check marks match the
 * current state.
 */
package com.talnoro.utils;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.talnoro.utils.genericGUI.PopupAdapter;

/**
 * Lets the user hide and show the columns of a table: the popup trigger on the header opens a
 * menu with a check box per column. A shown column returns to its original place among the
 * visible ones. The last visible column cannot be hidden.
 */
public class TableColumnSelector
{
    private final JTable m_table;
    private final List<TableColumn> m_columns;

    public TableColumnSelector(JTable table)
    {
        m_table = table;
        m_columns = new ArrayList<>(Collections.list(table.getColumnModel().getColumns()));
        table.getTableHeader().addMouseListener(new PopupAdapter()
        {
            @Override
            protected void popupPressed(MouseEvent e)
            {
                X_createMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    private JPopupMenu X_createMenu()
    {
        TableColumnModel model = m_table.getColumnModel();
        JPopupMenu menu = new JPopupMenu();
        for (final TableColumn column : m_columns)
        {
            final boolean shown = X_isShown(column);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(column.getHeaderValue()), shown);
            // A shown item is disabled when its column is the only visible one, so this menu
            // cannot empty the table; hidden items stay enabled.
            item.setEnabled(!shown || model.getColumnCount() > 1);
            item.addActionListener(e -> X_setShown(column, !shown));
            menu.add(item);
        }
        return menu;
    }

    private boolean X_isShown(TableColumn column)
    {
        return Collections.list(m_table.getColumnModel().getColumns()).contains(column);
    }

    private void X_setShown(TableColumn column, boolean show)
    {
        TableColumnModel model = m_table.getColumnModel();
        if (!show)
        {
            model.removeColumn(column);
            return;
        }
        // The new place is after the visible columns that came before it originally.
        int place = 0;
        // For example, with original columns A, B, C, D and with B and C hidden, showing C counts
        // only A, so C is moved to place 1, giving A, C, D.
        for (TableColumn c : m_columns.subList(0, m_columns.indexOf(column)))
        {
            if (X_isShown(c))
            {
                place++;
            }
        }
        model.addColumn(column);
        model.moveColumn(model.getColumnCount() - 1, place);
    }
}
