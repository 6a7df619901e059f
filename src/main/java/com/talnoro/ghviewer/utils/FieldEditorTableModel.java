/*
 * Stores table rows as a list of per-row ArrayLists, one entry per column, and exposes them as a
 * read-only Swing table model whose every column is of type String. Rows are added blank with
 * addRow and filled with setValueAt, or loaded in bulk through setData; getData and getRowValue
 * hand back copied row lists rather than the stored ones. Each change fires the matching table
 * event so an attached JTable redraws.
 */
package com.talnoro.ghviewer.utils;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for use with a FieldEditorPanel
 */
public class FieldEditorTableModel extends AbstractTableModel
{
    private String[] m_columns;

    /**
     * Each element is an ArrayList holding one value per column, in column order.
     */
    private ArrayList m_dataList;

    public FieldEditorTableModel(final String[] columns)
    {
        m_columns = columns;
        m_dataList = new ArrayList();
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.length;
    }

    @Override
    public int getRowCount()
    {
        return m_dataList.size();
    }

    @Override
    public Object getValueAt(final int row, final int col)
    {
        return ((ArrayList) m_dataList.get(row)).get(col);
    }

    public ArrayList getRowValue(final int row)
    {
        // Returns a shallow copy of the row list, so adding to or removing from the result does
        // not change the model.
        return (ArrayList) ((ArrayList) m_dataList.get(row)).clone();
    }

    public void setData(final ArrayList values)
    {
        deleteAllRows();
        // The table is cleared before the null check, so setData(null) leaves an empty model.
        if (values == null)
        {
            return;
        }
        for (int i = 0; i < values.size(); ++i)
        {
            // Rows are written in order 0, 1, 2 into the emptied list, so each setRowValue call
            // takes the new-row branch of setValueAt once and fills that row.
            setRowValue((ArrayList) values.get(i), i);
        }
    }

    public ArrayList getData()
    {
        ArrayList ret = new ArrayList(m_dataList.size());
        for (int i = 0; i < m_dataList.size(); ++i)
        {
            ret.add(getRowValue(i));
        }
        return ret;
    }

    public void setRowValue(final ArrayList values, final int row)
    {
        for (int i = 0; i < m_columns.length; ++i)
        {
            // Reads exactly one value per model column, so a shorter values list throws.
            setValueAt(values.get(i), row, i);
        }
    }

    @Override
    public void setValueAt(final Object obj, final int row, final int col)
    {
        ArrayList dataRow;
        // Any row index at or past the end appends one blank row at the end of the list, not at
        // that index, so rows must be written in order; writing row 5 into an empty model stores
        // it at index 0 while the event still names row 5.
        if (row >= m_dataList.size())
        {
            // New row
            dataRow = new ArrayList();
            for (int i = 0; i < m_columns.length; ++i)
            {
                dataRow.add("");
            }
            m_dataList.add(dataRow);
            fireTableRowsInserted(row, row);
        }
        else
        {
            dataRow = (ArrayList) m_dataList.get(row);
        }
        dataRow.set(col, obj);
        fireTableCellUpdated(row, col);
    }

    public int columnHasValue(final Object obj, final int col)
    {
        for (int i = 0; i < m_dataList.size(); ++i)
        {
            // For each row
            ArrayList row = (ArrayList) m_dataList.get(i);
            // A null obj never matches, so the result is -1; otherwise it is the first row whose
            // value in col equals obj.
            if (obj != null && obj.equals(row.get(col)))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getColumnName(final int column)
    {
        return m_columns[column];
    }

    @Override
    public Class getColumnClass(final int col)
    {
        return String.class;
    }

    @Override
    public boolean isCellEditable(final int row, final int col)
    {
        // Cells are never edited in place; changes go through setValueAt, as FieldEditorPanel does
        // after its dialog.
        return false;
    }

    /**
     * Insertion shifts rows at and after insertAt down by one; insertAt may equal the row count to
     * append.
     */
    public void addRow(final int insertAt)
    {
        final int colCount = m_columns.length;
        final ArrayList blankRow = new ArrayList(colCount);
        for (int i = 0; i < colCount; i++)
        {
            blankRow.add("");
        }
        m_dataList.add(insertAt, blankRow);
        fireTableRowsInserted(insertAt, insertAt);
    }

    public void deleteRows(final int start, final int end)
    {
        if (start >= 0)
        {
            for (int i = start; i <= end; ++i)
            {
                // Removing at start each time deletes end - start + 1 rows, because later rows
                // shift down; deleteRows(1, 3) removes three rows.
                m_dataList.remove(start);
            }
            fireTableRowsDeleted(start, end);
        }
    }

    public void deleteAllRows()
    {
        m_dataList.clear();
        // A bare TableModelEvent tells listeners that all data may have changed, since every row
        // is gone at once.
        fireTableChanged(new TableModelEvent(this));
    }
}
