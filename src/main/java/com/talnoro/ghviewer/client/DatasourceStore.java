/*
 * Keeps an in-memory table of rows for one sub-source of a database profile. Each row holds a row
 * index, a foreign key, a timestamp and one value slot per tracked counter id. Construction, from
 * ids or from a saved Config, resolves the profile, the sub-source and a shared key mapper, and
 * throws ConfigException when either lookup fails. Rows enter through addValues, which places or
 * updates them by row index, and leave through removeValues or cleanup; each change is passed to
 * every table model handed out by getTableModel. Time lookups binary-search the rows by position
 * while insertion orders them by row index, so times must rise with row index.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.dbkeys.DBKeyMapper;
import com.talnoro.ghviewer.client.dbkeys.DBKeyMapperMgr;
import com.talnoro.jdbc.IDbConnectionPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

public class DatasourceStore implements DataCleanupCollection {

    private final Logger LOG = Logger.getLogger("ghviewer.client.datasourcestore");                       //$NON-NLS-1$

    /**
     * DataItem rows in ascending row-index order; a row's position in this list is the index used
     * by getTimeValue, getValue, the table models and Range.
     */
    private ArrayList m_data;
    /**
     * Tracked counter ids; a counter's position here is its slot in every row's value list, so all
     * rows and this list must change together.
     */
    private ArrayList m_counters;
    private SubSourceId m_subSourceId;
    /**
     * Every model returned by getTableModel; entries are never removed, and each one is told of
     * row inserts, updates and deletes.
     */
    private ArrayList m_tableModels;
    /**
     * May be shared with other stores, since DBKeyMapperMgr holds it under the database id and
     * sub-source.
     */
    private DBKeyMapper m_keyMapper;

    /**
     * The arguments go to X_initialise in swapped order: dbId is used as the profile name and ssId
     * as the sub-source id.
     */
    public DatasourceStore(String ssId, String dbId) throws ConfigException {
        X_initialise(dbId, ssId);
    }

    public DatasourceStore(Config cfg) throws ConfigException {
        restoreState(cfg);
    }

    /**
     * p_profileName selects the database profile and p_subSourceId the sub-source within its
     * plugin details; a miss on either throws ConfigException.
     */
    private void X_initialise(String p_profileName, String p_subSourceId) throws ConfigException {
        m_counters = new ArrayList();
        m_data = new ArrayList();
        m_tableModels = new ArrayList();

        // get all the relevent objects from the application config
        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(p_profileName);
        if (profile == null) {
            throw new ConfigException("Failed to initialise DatasourceStore as database profile does not exist: " + p_profileName); //$NON-NLS-1$
        }
        DBPluginInstancesDetails details = profile.getPluginInstances();
        m_subSourceId = details.getSubSourceId(p_subSourceId);
        IDbConnectionPool pool = profile.getDbPool();

        if (m_subSourceId == null) {
            throw new ConfigException(
            "Failed to retrieve the sub-source: " + p_subSourceId + " from the database profile: " + p_profileName +  //$NON-NLS-1$ //$NON-NLS-2$
            " this may be due to the plugin configuration or database profile having been changed"); //$NON-NLS-1$
        }

        // look for an existing db key mapper for this db, creating one if needed
        m_keyMapper = DBKeyMapperMgr.getKeyMapper( pool.getDatabaseId(), m_subSourceId );
        // Reuses a mapper already registered for this database id and sub-source; otherwise
        // creates one and registers it, so later stores for the same pair share it.
        if (m_keyMapper == null) {
            LOG.log(Level.FINE, "Creating DB key mapper: " + m_subSourceId.getDisplayId()); //$NON-NLS-1$
            m_keyMapper = new DBKeyMapper(m_subSourceId, pool);
            DBKeyMapperMgr.registerKeyMapper( m_keyMapper );
        }

    }

    /**
     * Drops the rows startIndex..endIndex (inclusive), which no view covers.
     */
    public void cleanup(int startIndex, int endIndex) {
        removeValues(startIndex, endIndex);
    }

    /**
     * Converts a time span into inclusive row positions through getIndexPositions.
     */
    @Override
    public Range getIndexRange(long startTime, long endTime) {
        return getIndexPositions(startTime, endTime);
    }

    @Override
    public int getSize() {
        return getCount();
    }

    @Override
    public long getTime(int index) {
        return getTimeValue(index);
    }

    /**
     * Matches the id against the sub-source's time series, not against m_counters, so it also
     * finds counters not yet added here.
     */
    public ICounter getCounter(String id) {
        return Counter.getMatchingCounter(id, m_subSourceId.getSubCoreDetail().getTimeSeries());
    }

    public DBKeyMapper getKeyMapper() {
        return m_keyMapper;
    }

    /**
     * Each call builds a new model over the shared counter list and registers it for change
     * notices.
     */
    public TableModel getTableModel() {
        TableModel tm = new RawDataTableModel(m_counters, this);
        m_tableModels.add(tm);
        return tm;
    }

    public boolean containsCounter( String counterId ) {
        if (m_counters.contains(counterId)) {
            return true;
        }
        return false;
    }

    /**
     * Ids already tracked, or repeated within the array, are added once; new ids go at the end,
     * where resizeArray appends the null slots, so existing slot positions stay valid.
     */
    public void addCounters(String[] counters) {

        if (counters.length == 0) return;

        boolean added = false;

        for (int i = 0; i < counters.length; i++) {
            if (!m_counters.contains(counters[i])) {
                added = true;
                m_counters.add(counters[i]);
            }
        }

        // now resize the arrays
        if (added) {
            // Existing rows get a null value for each new counter.
            X_resizeArrays();
        }

    }

    private void X_resizeArrays() {
        Iterator it = m_data.iterator();
        while (it.hasNext()) {
            DataItem itm = (DataItem) it.next();
            itm.resizeArray();
        }
    }

    /**
     * Rows drop their slot before the id leaves m_counters, because DataItem.removeCounter finds
     * the slot through m_counters.indexOf; in the other order it would get -1 and leave the rows
     * one slot too long.
     */
    public void removeCounter(String counter) {
        if (m_counters.contains(counter)) {
            Iterator it = m_data.iterator();
            while (it.hasNext()) {
                DataItem item = (DataItem) it.next();
                item.removeCounter(counter);
            }

            m_counters.remove(counter);
        }
    }

    @Override
    public String getSubSourceId() {
        return m_subSourceId.getUniqueId();
    }

    public int getCount() {
        return m_data.size();
    }

    /**
     * The start uses upper mode and the end lower mode, so a span falling between samples narrows
     * to the rows inside it. For times [10,20,30], the span 15..25 gives Range(1,1), a span wholly
     * before the first row gives Range(0,0), and an empty store gives Range(-1,-1).
     */
    public Range getIndexPositions(long start, long end) {
        int s = X_getIndexPosition(start, true);
        int e = X_getIndexPosition(end, false);
        return new Range(s, e);
    }

    /**
     * pos must hold requiredTime. The method walks outward over equal times: upper mode (a range's
     * start) returns the first index of the run, lower mode (its end) the last, so a range takes
     * the whole run. For times [5,7,7,7,9] and pos 2, upper gives 1 and lower gives 3.
     */
    private int X_searchIdentical(long requiredTime, int pos, boolean upper) {

        if (upper) {
            for(int i = pos - 1; i >= 0; i--) {
                long time = ((DataItem) m_data.get(i)).getTime();
                if (time != requiredTime) {
                    return i + 1;
                }
            }
            return 0;
        } else {
            int count = m_data.size();
            for(int i = pos + 1; i < count; i++) {
                long time = ((DataItem) m_data.get(i)).getTime();
                if (time != requiredTime) {
                    return i - 1;
                }
            }

            return count - 1;

        }
    }

    /**
     * Binary search that assumes times rise with position. When requiredTime falls between two
     * entries, upper returns the later index and lower the earlier one. For times [10,20,30] and
     * 25, upper gives 2 and lower gives 1. On a run of equal times, upper returns its first index
     * and lower its last.
     */
    public int X_getIndexPosition(long requiredTime, boolean upper) {
        boolean found = false;
        int minPos = 0;
        int maxPos = m_data.size() - 1;

        // An empty store returns -1.
        if (maxPos == -1) return maxPos;

        // see if we are looking for a time out of range
        if (requiredTime < ((DataItem) m_data.get(minPos)).getTime()) {
            // Times before the first row clamp to 0 and times after the last row clamp to the last
            // index in both modes, so the result need not bracket the time.
            return minPos;
        }

        if (requiredTime > ((DataItem) m_data.get(maxPos)).getTime()) {
            return maxPos;
        }

        // Each pass keeps requiredTime within the times at minPos..maxPos; an exact hit on either
        // end hands over to X_searchIdentical, and the answer is always left in maxPos.
        while (!found) {
            try {

                long min = ((DataItem) m_data.get(minPos)).getTime();
                long max = ((DataItem) m_data.get(maxPos)).getTime();
                if (requiredTime == min) {
                    found = true;
                    maxPos = X_searchIdentical(requiredTime, minPos, upper);
                    continue;
                } else if (requiredTime == max) {
                    found = true;
                    maxPos = X_searchIdentical(requiredTime, maxPos, upper);
                    continue;
                } else {

                    // requiredTime lies strictly between two adjacent rows: upper keeps the later
                    // position and lower takes the earlier one.
                    if (minPos + 1 == maxPos) {
                        if (upper) {
                            found = true;
                            continue;
                        } else {
                            found = true;
                            maxPos = minPos;
                            continue;
                        }
                    }

                    // split the difference
                    int middlePos = (minPos + maxPos)/2;

                    // The middle becomes whichever bound keeps requiredTime inside; a match on
                    // middleTime moves minPos, and the next pass finds it as min.
                    long middleTime = ((DataItem) m_data.get(middlePos)).getTime();
                    if (requiredTime < middleTime) {
                        maxPos = middlePos;
                    } else {
                        minPos = middlePos;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                found = true;
                maxPos = -1;
            }
        }

        return maxPos;

    }

    /**
     * These three accessors pass on the list's IndexOutOfBoundsException for idx outside
     * 0..getCount()-1.
     */
    public long getTimeValue(int idx) throws IndexOutOfBoundsException {
        return ((DataItem)m_data.get(idx)).getTime();
    }

    public long getRowIndexValue(int idx) throws IndexOutOfBoundsException {
        return ((DataItem)m_data.get(idx)).getRowIndex();
    }

    public long getForeignKey(int idx) throws IndexOutOfBoundsException {
        return ((DataItem)m_data.get(idx)).getForeignKey();
    }

    public void removeValues(int startIndex, int endIndex) {
        X_removeRows(startIndex, endIndex);
    }

    /**
     * The returned update tells whether the row was inserted or updated, and at which position.
     */
    public DataItemUpdate addValues(long rowIdx, long fkIndex, long time, Message values) {
        return X_insertItems(rowIdx, fkIndex, time, values);
    }

    /**
     * Scans back from the end for the last row whose row index is not above rowIdx, so a row newer
     * than all others stops on the first step. For row indexes [3,5,8]: rowIdx 6 inserts at 2,
     * giving [3,5,6,8]; rowIdx 5 updates position 1; rowIdx 1 inserts at 0.
     */
    private DataItemUpdate X_insertItems(long rowIdx, long fkIndex, long time, Message values) {
        int idx = m_data.size() -1;
        DataItem itm = null;
        // After the loop, itm is the row at idx whenever idx >= 0; on an empty list idx is -1 and
        // the branch below returns before itm is read.
        for(; idx >= 0 && ((itm = (DataItem) m_data.get(idx)).getRowIndex() > rowIdx); idx--) {}

        // need to deal with adding the value at the beginning
        if (idx < 0) {
            m_data.add(0, new DataItem(rowIdx, fkIndex, time, values));
            notifyTMRowsInserted(0, 0);
            return new DataItemUpdate(DataItemUpdate.INSERT, 0, time);
        }

        if (itm.getRowIndex() == rowIdx) {
            // Only fields present in the message overwrite slots; others keep their earlier
            // values.
            itm.setValues(values);
            notifyTMRowsUpdated(idx, idx);
            return new DataItemUpdate(DataItemUpdate.UPDATE, idx, time);
        }

        m_data.add(idx+1, new DataItem(rowIdx, fkIndex, time, values));
        notifyTMRowsInserted(idx+1, idx+1);
        return new DataItemUpdate(DataItemUpdate.INSERT, idx+1, time);
    }

    /**
     * Both ends are inclusive; removing from the end first keeps the positions still to be removed
     * from shifting.
     */
    private void X_removeRows(int start, int end) {
        for (int i = end; i >= start; i--) {
            m_data.remove(i);
        }

        notifyTMRowsDeleted(start, end);
    }

    /**
     * The cast holds because getTableModel is the only code that fills m_tableModels.
     */
    protected void notifyTMRowsDeleted(int start, int end) {
        Iterator it = m_tableModels.iterator();
        while (it.hasNext()) {
            RawDataTableModel tm = (RawDataTableModel) it.next();
            tm.fireTableRowsDeleted(start, end);
        }
    }

    protected void notifyTMRowsInserted(int start, int end) {
        Iterator it = m_tableModels.iterator();
        while (it.hasNext()) {
            RawDataTableModel tm = (RawDataTableModel) it.next();
            tm.fireRowsInserted(start, end);
        }
    }

    protected void notifyTMRowsUpdated(int start, int end) {
        Iterator it = m_tableModels.iterator();
        while (it.hasNext()) {
            RawDataTableModel tm = (RawDataTableModel) it.next();
            tm.fireRowsUpdated(start, end);
        }
    }

    /**
     * Yields null both for a bad row index and for an untracked counter, whose slot index of -1
     * also makes the list throw IndexOutOfBoundsException.
     */
    public Object getValue(String counter, int idx) {
        try {
            return ((DataItem)m_data.get(idx)).getValue(counter);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A read-only view of the row's own list in counter order, so later changes to that row show
     * through it; null for a bad index.
     */
    public synchronized List getValues(int idx) {
        try {
            return Collections.unmodifiableList(((DataItem)m_data.get(idx)).getValues());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Writes the two keys restoreState reads back, with dbId taken from the key mapper.
     */
    public void saveState(Config cfg) {

        // store the datatsource store
        cfg.setString("subSourceId", m_subSourceId.getUniqueId()); //$NON-NLS-1$
        cfg.setString("dbId", m_keyMapper.getDatabaseId()); //$NON-NLS-1$
    }

    /**
     * Both keys are required; a missing one throws before any lookup.
     */
    public void restoreState(Config cfg) throws ConfigException {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, "Initialising DataSourceStore with config: " + cfg); //$NON-NLS-1$
        }

        String dbId = cfg.getString("dbId"); //$NON-NLS-1$
        String ssId = cfg.getString("subSourceId"); //$NON-NLS-1$

        if (dbId == null) throw new ConfigException("DatasourceStore failed to retrieve element 'dbId' from configuration"); //$NON-NLS-1$
        if (ssId == null) throw new ConfigException("DatasourceStore failed to retrieve element 'subSourceId' from configuration"); //$NON-NLS-1$

        X_initialise(dbId, ssId);

    }

    /**
     * Records one row change: its kind, its position in m_data and the row's time. Within this
     * class, X_insertItems is the only producer, and it gives INSERT or UPDATE.
     */
    public static class DataItemUpdate {

        public static int INSERT = 0, UPDATE = 1, DELETE = 2;

        private final int m_type;
        private int m_idx;
        private final long m_time;

        public DataItemUpdate(int type, int index, long time) {
            m_type = type;
            m_idx = index;
            m_time = time;
        }

        public int getType() {
            return m_type;
        }

        public int getIndex() {
            return m_idx;
        }

        public long getTime() {
            return m_time;
        }

        /**
         * The index is the only field that can change after construction.
         */
        public void setIndex(int index) {
            m_idx = index;
        }

        @Override
        public String toString() {
            return m_type + ", " + m_idx; //$NON-NLS-1$
        }

    }

    /**
     * Non-static so its slot lookups read the enclosing store's m_counters; m_values holds one
     * slot per counter in that order.
     */
    private class DataItem {

        long m_time;
        long m_rowIndex;
        long m_fkIndex;
        ArrayList m_values;

        public DataItem(long rowIdx, long fkIndex, long time) {
            m_rowIndex = rowIdx;
            m_fkIndex = fkIndex;
            m_time = time;
            // Starts with one null slot per counter tracked at creation.
            m_values = X_createEmptyArray(DatasourceStore.this.m_counters.size());
        }

        public DataItem(long rowIdx, long fkIndex, long time, Message values) {
            this(rowIdx, fkIndex, time);
            setValues(values);
        }

        public Object getValue(String counter) {
            int ctr = DatasourceStore.this.m_counters.indexOf(counter);
            return m_values.get(ctr);
        }

        public ArrayList getValues() {
            return m_values;
        }

        public void setValue(String counter, Object value) {
            int ctr = DatasourceStore.this.m_counters.indexOf(counter);
            // Fields naming counters that are not tracked are skipped.
            if (ctr == -1) return;
            m_values.set(ctr, value);
        }

        public void setValues(Message values) {
            Iterator it = values.iterator();
            while(it.hasNext()) {
                MessageField fld = (MessageField) it.next();
                setValue(fld.getName(), fld.getValue());
            }
        }

        public long getTime() {
            return m_time;
        }

        public long getRowIndex() {
            return m_rowIndex;
        }

        public long getForeignKey() {
            return m_fkIndex;
        }

        public void removeCounter(String counter) {

            int ctr = DatasourceStore.this.m_counters.indexOf(counter);
            if (ctr == -1) return;
            m_values.remove(ctr);
        }

        /**
         * Appends nulls until there is one slot per counter; with 2 slots and 4 counters it adds
         * 2. It never shrinks the list, since a negative difference runs the loop zero times.
         */
        public void resizeArray() {

            if (m_values == null) return;

            // see how many more values we need to add at the end
            int newElems = DatasourceStore.this.m_counters.size() - m_values.size();

            for (int i = 0; i < newElems; i++) {
                m_values.add(null);
            }

        }

        /**
         * The constructor argument only sets capacity; the nulls are what give the list its size,
         * which set in setValue needs.
         */
        private ArrayList X_createEmptyArray(int count) {
            ArrayList arr = new ArrayList(count);
            // clear the array
            for(int i = 0; i < count; i++) {
                arr.add(null);
            }
            return arr;
        }

    }
}
