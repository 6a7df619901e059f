/*
 * A read-only Swing table model that shows the rows of a DatasourceStore. Column 0 is the row
 * time. Next come the parent mapper's key columns, then this mapper's own key columns, then one
 * column for each counter id passed in tsCols. Key cells are found by resolving each row's foreign
 * key through the DBKeyMapper. Other cells are read from the store by counter id. The row count is
 * cached, so callers must report every insert or delete through the fire methods, or the table
 * will go out of step with the store.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.dbkeys.DBKey;
import com.talnoro.ghviewer.client.dbkeys.DBKeyMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class RawDataTableModel extends AbstractTableModel {

    private int             m_count;
    private DatasourceStore m_store;
    private DBKeyMapper     m_keyMapper;

    private Counter[]       m_columnCtrs;

    private int             m_keyColCount;
    private int             m_parentKeyColCount;

    public RawDataTableModel(List tsCols, DatasourceStore store) {

        m_store = store;
        // This is a snapshot of the store's size; only fireRowsInserted and fireTableRowsDeleted
        // change it afterwards.
        m_count = m_store.getCount();

        initialiseKeyMapperCols(tsCols);
    }

    public int getKeyColumnsStartIndex() {
        return 1;
    }

    public int getKeyColumnsEndIdx() {
        // The range is inclusive. With 2 parent keys and 3 own keys, key columns run from 1 to 5.
        return m_parentKeyColCount + m_keyColCount;
    }

    protected void initialiseKeyMapperCols(List tsCols) {
        m_keyMapper = m_store.getKeyMapper();
        List counters = new ArrayList();
        // The time counter comes first so that column 0 takes its name and class from it.
        counters.add(m_store.getCounter("time"));

        // A parent mapper is optional; without one the parent key count stays 0 and no parent
        // columns are added.
        if (m_keyMapper.getParentMapper() != null) {
            m_parentKeyColCount = m_keyMapper.getParentMapper().getKeyCount();
            for (Iterator it = m_keyMapper.getParentMapper().getKeyCounters().iterator(); it
                    .hasNext();) {
                ICounter ctr = (ICounter) it.next();
                counters.add(ctr);
            }
        }

        m_keyColCount = m_keyMapper.getKeyCount();

        for (Iterator it = m_keyMapper.getKeyCounters().iterator(); it.hasNext();) {
            ICounter ctr = (ICounter) it.next();
            counters.add(ctr);
        }

        for (Iterator it = tsCols.iterator(); it.hasNext();) {
            ICounter ctr = m_store.getCounter((String) it.next());
            counters.add(ctr);
        }
        try {
            // The cast to a Counter array requires each collected counter to be a Counter
            // instance.
            m_columnCtrs = (Counter[]) counters.toArray(new Counter[0]);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void fireRowsInserted(int start, int end) {

        // The range is inclusive, so start 5 and end 7 adds 3 rows.
        m_count += (end - start) + 1;
        fireTableRowsInserted(start, end);
    }

    /**
     * The rows are already gone from the store, so the count drops before listeners hear.
     */
    @Override
    public void fireTableRowsDeleted(int start, int end) {

        m_count -= (end - start) + 1;
        super.fireTableRowsDeleted(start, end);
    }

    public void fireRowsUpdated(int start, int end) {

        fireTableRowsUpdated(start, end);
    }

    public int getColumnCount() {
        return m_columnCtrs.length;
    }

    public int getRowCount() {
        return m_count;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return new Date(m_store.getTimeValue(rowIndex));
        } else {
            if (columnIndex <= m_keyColCount + m_parentKeyColCount) {
                try {
                    long fk = m_store.getForeignKey(rowIndex);
                    DBKey[] keys = m_keyMapper.getDBKey(fk);
                    // Own keys sit after the parent keys in the column order, but live in keys[0],
                    // with parent keys in keys[1]. With 2 parent and 3 own keys, column 4 reads
                    // keys[0][1] and column 2 reads keys[1][1].
                    if ((columnIndex - 1) >= m_parentKeyColCount) {
                        return keys[0].getKeyValues()[(columnIndex - 1) - m_parentKeyColCount];
                    } else {
                        return keys[1].getKeyValues()[columnIndex - 1];
                    }
                } catch (Throwable e) {
                    // Any failure while resolving the key becomes marker text in the cell rather
                    // than an exception in the table.
                    return "<<ERROR>>";
                }
            } else {
                return m_store.getValue(m_columnCtrs[columnIndex].getId(), rowIndex);
            }
        }
    }

    @Override
    public String getColumnName(int column) {
        return m_columnCtrs[column].getId();
    }

    @Override
    public Class getColumnClass(int col) {
        //default to a String.
        Counter ctr = m_columnCtrs[col];

        Class cl = null;
        // If the store had no counter for a name, the slot is null and the column falls back to
        // String.
        if (ctr == null) {
            cl = String.class;
        } else {
            cl = ctr.getClassType();
        }

        return cl;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }
}
