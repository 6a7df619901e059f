/*
 * Sits between a JTable and the model it wraps, turning view rows into model rows through
 * m_viewToModel. That array is built lazily on the first row lookup after a sort and dropped
 * whenever the order may have changed. Header clicks go through m_headerListener to X_sortBy,
 * which drops the array and fires a full data change. Model events go through X_modelChanged,
 * which drops the array or rewrites the event for this model. setTableHeader also puts in
 * X_renderHeader, which wraps the header's earlier renderer to draw the sort icon. An m_sortColumn
 * of -1 means unsorted, where view and model rows are the same.
 */
package com.talnoro.utils.genericGUI.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of another model in a sorted order. A click on a column header
 * sorts by that column, ascending; another click on the same column reverses the order. Rows are
 * given in view order; columns, including column -1 (a whole-row lookup some models offer), are
 * passed through as they are. Editing goes to the wrapped model, and its events are passed on.
 */
public class TableSorter extends AbstractTableModel
{
    private final TableModel m_model;
    private final MouseListener m_headerListener = new MouseAdapter()
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader header = (JTableHeader)e.getSource();
            // getColumnIndexAtX returns -1 for a click to the right of the last column, and such
            // clicks are ignored.
            int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
            if (viewColumn >= 0)
            {
                // Converting to the model index keeps the sort on the right data after the user
                // drags columns into another order.
                X_sortBy(header.getColumnModel().getColumn(viewColumn).getModelIndex());
            }
        }
    };
    private JTableHeader m_header;
    private TableCellRenderer m_headerRenderer;
    private int m_sortColumn = -1;
    private boolean m_ascending = true;
    /**
     * Null means the array is not built yet or is out of date; X_modelRow rebuilds it on demand.
     */
    private Integer[] m_viewToModel;

    public TableSorter(TableModel model)
    {
        m_model = model;
        // Registered once and kept for the whole life of the sorter.
        m_model.addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                X_modelChanged(e);
            }
        });
    }

    public TableSorter(TableModel model, JTableHeader header)
    {
        this(model);
        setTableHeader(header);
    }

    /**
     * Listens for sort clicks on this header (instead of any earlier one) and marks the sorted
     * column in it.
     */
    public void setTableHeader(JTableHeader header)
    {
        if (m_header != null)
        {
            m_header.removeMouseListener(m_headerListener);
            // Puts back the renderer saved when the old header was attached, so the old header
            // stops drawing sort arrows.
            m_header.setDefaultRenderer(m_headerRenderer);
        }
        m_header = header;
        if (m_header != null)
        {
            // Saved before it is replaced, because X_renderHeader delegates to it.
            m_headerRenderer = m_header.getDefaultRenderer();
            m_header.setDefaultRenderer(this::X_renderHeader);
            m_header.addMouseListener(m_headerListener);
        }
    }

    @Override
    public int getRowCount()
    {
        // Sorting leaves the number of rows unchanged, so the count passes straight through.
        return m_model.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return m_model.getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return m_model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return m_model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return m_model.getValueAt(X_modelRow(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return m_model.isCellEditable(X_modelRow(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        m_model.setValueAt(value, X_modelRow(row), column);
    }

    private void X_sortBy(int column)
    {
        // Example: a first click on column 2 sorts ascending, a second click on 2 sorts descending
        // and a third ascending again. A click on any other column always starts ascending.
        m_ascending = column != m_sortColumn || !m_ascending;
        m_sortColumn = column;
        // Dropping the mapping makes the next getValueAt sort by the new column.
        m_viewToModel = null;
        // A full data change makes the table read every row again in the new order.
        fireTableDataChanged();
        if (m_header != null)
        {
            m_header.repaint();
        }
    }

    private int X_modelRow(int viewRow)
    {
        // Unsorted view rows map to themselves, so no array is needed.
        if (m_sortColumn < 0)
        {
            return viewRow;
        }
        if (m_viewToModel == null)
        {
            m_viewToModel = new Integer[m_model.getRowCount()];
            for (int i = 0; i < m_viewToModel.length; i++)
            {
                m_viewToModel[i] = i;
            }
            // The sort is stable, so equal rows keep the model order.
            Comparator<Integer> byValue = (a, b) -> X_compare(m_model.getValueAt(a, m_sortColumn),
                                                              m_model.getValueAt(b, m_sortColumn));
            // Example: sort column values 3, 1, 3 in model rows 0, 1, 2 give view order 1, 0, 2
            // ascending and 0, 2, 1 descending.
            Arrays.sort(m_viewToModel, m_ascending ? byValue : byValue.reversed());
        }
        // The array is reused for every lookup until a sort click or a model event discards it.
        return m_viewToModel[viewRow];
    }

    /**
     * Nulls come first. Values of one Comparable class, and numbers of any class, compare by
     * value; anything else by its text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int X_compare(Object a, Object b)
    {
        if (a == null || b == null)
        {
            // Example: null against "a" gives -1, so nulls come first when ascending and last when
            // descending.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass())
        {
            // Example: Integer 2 against Long 3 compares 2.0 with 3.0 and gives a negative result.
            return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass())
        {
            return ((Comparable)a).compareTo(b);
        }
        // Example: Integer 10 against String "9" compares "10" with "9", so 10 sorts first.
        return a.toString().compareTo(b.toString());
    }

    /**
     * When unsorted the event is passed on as it is. When sorted, an update of one row that does
     * not touch the sort column is passed on for that row's view position; anything else may move
     * rows, so the whole table is reported changed.
     */
    private void X_modelChanged(TableModelEvent e)
    {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
        {
            // A header-row event means the columns changed, so the sort column index may no longer
            // be valid and sorting is switched off.
            m_sortColumn = -1;
        }
        if (m_sortColumn < 0)
        {
            m_viewToModel = null;
            // The event is copied with this sorter as source, so the table hears it from the model
            // it actually uses; unsorted row indices need no change.
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
            return;
        }
        if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow()
            && e.getColumn() != TableModelEvent.ALL_COLUMNS && e.getColumn() != m_sortColumn
            && m_viewToModel != null)
        {
            // A linear scan turns the model row into its view row, matching Integer values by
            // equality.
            int viewRow = Arrays.asList(m_viewToModel).indexOf(e.getFirstRow());
            fireTableChanged(new TableModelEvent(this, viewRow, viewRow, e.getColumn()));
            return;
        }
        m_viewToModel = null;
        // Every other event, including inserts and deletes, rebuilds the order on the next lookup.
        fireTableDataChanged();
    }

    /**
     * The header's own renderer, with an arrow on the sorted column.
     */
    private Component X_renderHeader(JTable table, Object value, boolean selected, boolean focus, int row, int column)
    {
        Component c = m_headerRenderer.getTableCellRendererComponent(table, value, selected, focus, row, column);
        if (c instanceof JLabel)
        {
            // The icon is set on every call, possibly to null, because the wrapped renderer may
            // reuse one label for every column.
            Icon icon = null;
            // convertColumnIndexToModel accounts for reordered columns; a null table gets no icon.
            if (table != null && m_sortColumn >= 0 && table.convertColumnIndexToModel(column) == m_sortColumn)
            {
                // The icons come from the look and feel; where one is missing, getIcon returns
                // null and no arrow is drawn.
                icon = UIManager.getIcon(m_ascending ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
            }
            ((JLabel)c).setIcon(icon);
            ((JLabel)c).setHorizontalTextPosition(JLabel.LEFT);
        }
        return c;
    }
}
