/*
 * Holds a single static helper for updating JTable cells.
 */
package com.talnoro.utils.genericGUI.table;

import javax.swing.JTable;

/**
 * Static JTable helpers.
 */
public final class JTableUtils
{
    private JTableUtils()
    {
    }

    /**
     * Sets a cell by view row and column and repaints the table.
     */
    public static void setValueAtRepaint(JTable table, int row, int column, Object value)
    {
        // JTable converts the view indices to model indices before it stores the value.
        table.setValueAt(value, row, column);
        table.repaint();
    }
}
