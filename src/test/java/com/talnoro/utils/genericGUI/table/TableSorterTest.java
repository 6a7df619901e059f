/*
 * Wraps a three-row DefaultTableModel in TableSorter and drives it as a user would, with synthetic
 * clicks on the JTable header. Column -1 of X_model reports the model row index, so reading it
 * through the sorter shows which model row sits at each view row after a sort. The second test
 * checks that edits made by view row reach the right model row, and that model changes reach the
 * sorter's listeners.
 */
package com.talnoro.utils.genericGUI.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * Sorting by header clicks, the column -1 pass-through and delegation of edits and events.
 */
public class TableSorterTest
{
    /**
     * Column -1 gives "row<model index>"; only column 1 is editable.
     */
    private static DefaultTableModel X_model()
    {
        return new DefaultTableModel(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } }, new Object[] { "name", "n" })
        {
            @Override
            public Object getValueAt(int row, int column)
            {
                // Column -1 is not a real column; it lets the tests read each view row's model
                // index through the sorter.
                return column == -1 ? "row" + row : super.getValueAt(row, column);
            }

            @Override
            public boolean isCellEditable(int row, int column)
            {
                return column == 1;
            }
        };
    }

    private static void X_click(JTableHeader header, int column)
    {
        // Five pixels inside the column's header cell, so the click counts for that column.
        int x = header.getHeaderRect(column).x + 5;
        // A single plain BUTTON1 click with no modifiers.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
    }

    private static String X_column(TableSorter sorter, int column)
    {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < sorter.getRowCount(); row++)
        {
            sb.append(sorter.getValueAt(row, column)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void headerClicksSortAndColumnMinusOneFollowsTheRows()
    {
        TableSorter sorter = new TableSorter(X_model());
        JTable table = new JTable(sorter);
        sorter.setTableHeader(table.getTableHeader());

        assertEquals("b a c", X_column(sorter, 0));
        X_click(table.getTableHeader(), 0);
        assertEquals("a b c", X_column(sorter, 0));
        // a, b and c sit in model rows 1, 0 and 2.
        assertEquals("row1 row0 row2", X_column(sorter, -1));
        // A second click on the same column reverses the order.
        X_click(table.getTableHeader(), 0);
        assertEquals("c b a", X_column(sorter, 0));
        X_click(table.getTableHeader(), 1);
        assertEquals("1 2 3", X_column(sorter, 1));
        // Sorting by n gives 1, 2, 3, which come from model rows 2, 0 and 1.
        assertEquals("row2 row0 row1", X_column(sorter, -1));
    }

    @Test
    public void editsGoToTheModelRowAndModelEventsArePassedOn()
    {
        DefaultTableModel model = X_model();
        TableSorter sorter = new TableSorter(model);
        JTable table = new JTable(sorter);
        sorter.setTableHeader(table.getTableHeader());
        // Sorted by name so that view and model rows differ: view row 0 is a, which is model row
        // 1.
        X_click(table.getTableHeader(), 0);
        final List<TableModelEvent> events = new ArrayList<>();
        sorter.addTableModelListener(events::add);

        assertFalse(sorter.isCellEditable(0, 0));
        assertTrue(sorter.isCellEditable(0, 1));
        // View row 0 is "a", model row 1.
        sorter.setValueAt(9, 0, 1);
        assertEquals(9, model.getValueAt(1, 1));
        assertEquals(1, events.size());
        // The sorter reports the change at view row 0, not at model row 1 where it landed.
        assertEquals(0, events.get(0).getFirstRow());
        assertEquals(0, events.get(0).getLastRow());

        // The new row "0" goes to the top because the sort by name is still on.
        model.addRow(new Object[] { "0", 5 });
        assertEquals(2, events.size());
        assertEquals("0 a b c", X_column(sorter, 0));
    }
}
