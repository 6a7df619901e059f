package com.talnoro.ghviewer.client.plotting.groupedseries;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.utils.SQLUtils;
import com.talnoro.jdbc.DbPreparedStatementPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that can be used to manage obtaining a key about a group that
 * a foreign index belongs to.
 * 
 */
public class GroupedSeriesKeyMgr {
    private static final Logger LOG = Logger.getLogger("ghviewer.client.groupedseries");

    private final SubSourceId m_ssId;
    private String m_sqlInitSelectStmt;
    private String m_sqlIndivSelectStmt;
    private List m_ctrs;
    /**
     * Maps each row id to its column values, in m_ctrs order.
     */
    private HashMap m_keyValues; // Map<Long, String[]>
    private final DbPreparedStatementPool m_prepPool;
    private long m_loadedStart;
    private long m_loadedEnd;

    /**
     * CTOR.
     * 
     * @param ssId
     *            the sub source to track
     * @param groupCtrs
     *            the counters we use to group this series.
     * @param pool
     *            database connection.
     */
    public GroupedSeriesKeyMgr(SubSourceId ssId, List groupCtrs, DbPreparedStatementPool pool) {
        m_ssId = ssId;
        m_prepPool = pool;
        // The list is copied because getMatchingGroupCtrs removes the entries it matches.
        initialise(new ArrayList(groupCtrs));
    }

    /**
     * Initialise the manager. Calculate the SQL statement required to fetch
     * keys from the database.
     * 
     * @param groupCtrs
     *            list of counters that will be part of the group key.
     */
    protected void initialise(List groupCtrs) {
        // 1) Work out which grouped by counters are in the mrv and the time
        // series.
        MostRecentValue mrv = m_ssId.getSubCoreDetail().mrv;
        // Matched counters are removed from groupCtrs, so each one is claimed once: MRV first,
        // then time series, then parent. Counters found in none of them are dropped.
        List mrvCtrs = getMatchingGroupCtrs(groupCtrs, mrv.getAllCounters());
        List tsCtrs = getMatchingGroupCtrs(groupCtrs, m_ssId.getSubCoreDetail().getTimeSeries());

        // 2) Work out which are in the parent
        List parentCtrs = new ArrayList();
        MostRecentValue parent = mrv.getParentMRV();
        if (parent != null) {
            parentCtrs = getMatchingGroupCtrs(groupCtrs, parent.getAllCounters());
        }

        // 3) create sql select statement
        createSqlSelectStmt(tsCtrs, mrvCtrs, parentCtrs);
        m_keyValues = new HashMap();

        // 4) Create master list
        tsCtrs.addAll(mrvCtrs);
        tsCtrs.addAll(parentCtrs);
        ((ArrayList) tsCtrs).trimToSize();
        m_ctrs = tsCtrs;
    }

    /**
     * Get the counters matching the SeriesDescs in the given grouped counter
     * list; matched entries are removed from that list.
     * 
     * @param grpCtrs
     *            grouped series descs
     * @param allCounters
     *            counters to examine
     * @return List of counters that match the given grouped series descs.
     */
    protected List getMatchingGroupCtrs(List grpCtrs, List allCounters) {
        ArrayList ctrs = new ArrayList();
        Iterator it = grpCtrs.iterator();
        while (it.hasNext()) {
            SeriesDesc sd = (SeriesDesc) it.next();
            ICounter c = Counter.getMatchingCounter(sd.getId(), allCounters);
            if (c == null) {
                continue;
            }

            ctrs.add(c);
            it.remove();
        }
        return ctrs;
    }

    /**
     * Calculate the select statement which will be used to fetch the key value
     * information from the database.
     * 
     * @param tsCtrs
     *            list of counters from the TS table (used by the grouped
     *            series) that are in the group
     * @param mrvCtrs
     *            list of counters from the MRV table (used by the grouped
     *            series) that are in the group
     * @param parentCtrs
     *            list of counters from the parent MRV (used by the grouped
     *            series) that are in the group
     */
    protected void createSqlSelectStmt(List tsCtrs, List mrvCtrs, List parentCtrs) {
        // template:
        // select B.id %7%1%2 from %8%3%4 where %10 %9%5 order by B.time
        String sql = "select B.id %7%1%2 from %8%3%4 where %10 %9%5 order by B.time";

        MostRecentValue mrv = m_ssId.getSubCoreDetail().mrv;
        // Create select statement from TS table (first table)
        // ie select B.id %7 from %8%3%4 where %10 %9%5 order by B.time

        // Columns
        if (!tsCtrs.isEmpty()) {
            sql = sql.replaceFirst("%8", m_ssId.getSubCoreDetail().tableName + " A, ");
            sql = sql.replaceFirst("%9", "and A." + mrv.getTableName() + "_id=B.id ");

            String cols = SQLUtils.createColumnList(tsCtrs, "A.");
            sql = sql.replaceFirst("%7", ", " + cols.substring(0, cols.length() - 2));
        } else {
            // The regex alternation clears all three time-series placeholders at once.
            sql = sql.replaceAll("%7|%8|%9", "");
        }

        // add in mrv table and criteria
        sql = sql.replaceFirst("%3", mrv.getTableName() + " B");
        if (!mrvCtrs.isEmpty()) {
            // Columns
            String cols = SQLUtils.createColumnList(mrvCtrs, "B.");
            sql = sql.replaceFirst("%1", ", " + cols.substring(0, cols.length() - 2));
            sql = sql.replaceFirst("%3", mrv.getTableName() + " B");
        } else {
            sql = sql.replaceFirst("%1", "");
        }

        // add in parent (if applicable)
        MostRecentValue parent = mrv.getParentMRV();
        if (!parentCtrs.isEmpty()) {
            // Columns
            String cols = SQLUtils.createColumnList(parentCtrs, "C.");
            sql = sql.replaceFirst("%2", ", " + cols.substring(0, cols.length() - 2));

            // Tables
            sql = sql.replaceFirst("%4", ", " + parent.getTableName() + " C");

            // Criteria
            sql = sql.replaceFirst("%5", "and B." + parent.getTableName() + "_id=C.id");
        } else {
            // Remove empty stuff
            sql = sql.replaceAll("%2|%4|%5", "");
        }

        // The range statement binds two longs (start and end time). The single-row statement binds
        // one id.
        m_sqlInitSelectStmt = sql.replaceFirst("%10", "B.time >= ? and B.time <= ?");
        m_sqlIndivSelectStmt = sql.replaceFirst("%10", "B.id = ?");

        LOG.log(Level.FINE, "GroupedSeriesKeyMgr SQL: " + m_ssId + " - " + m_sqlInitSelectStmt);
        LOG.log(Level.FINE, "GroupedSeriesKeyMgr SQL: " + m_ssId + " - " + m_sqlIndivSelectStmt);
    }

    /**
     * Load the initial data from the database.
     * 
     * @throws SQLError
     *             loading data error.
     */

    public void loadDBData() throws SQLError {
        // Loads everything from epoch 0 up to now.
        loadDBData(0, System.currentTimeMillis());
    }

    /**
     * Load the initial data from the database for the given time range.
     * 
     * @throws SQLError
     *             loading data error.
     */
    public synchronized void loadDBData(long start, long end) throws SQLError {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = m_prepPool.prepareStatement(m_sqlInitSelectStmt);

            stmt.setLong(1, start);
            stmt.setLong(2, end);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Long id = new Long(rs.getLong(1));

                // Ids already cached are kept, so loading overlapping ranges never overwrites
                // keys.
                if (m_keyValues.containsKey(id)) {
                    continue;
                }

                String[] keys = new String[m_ctrs.size()];

                for (int i = 0; i < keys.length; ++i) {
                    // +2 as idx begins from 1 and first value is the id.
                    keys[i] = rs.getString(i + 2);
                }

                m_keyValues.put(id, keys);

                LOG.log(Level.FINEST, "Added group key: " + id + " - " + keys[0]);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to load data for grouped series", e);
            // Any failure, including a bind or read error, is rethrown as SQLError. The finally
            // block still releases the statement.
            throw new SQLError("Failed to load data for grouped series", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    // The statement goes back to the pool rather than being closed.
                    m_prepPool.releaseStatement(stmt);
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Failed to release the prepared statement", e);
            }
        }
    }

    /**
     * Load the dataset for the given key.
     * 
     * @param id
     *            the id to load the key for.
     * @return null if an error occurs or no data is stored.
     */
    private String[] loadGroupKey(Long id) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = m_prepPool.prepareStatement(m_sqlIndivSelectStmt);

            stmt.setLong(1, id.longValue());
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Shouldn't happen, but just in case..
                if (m_keyValues.containsKey(id)) {
                    return null;
                }

                String[] keys = new String[m_ctrs.size()];

                for (int i = 0; i < keys.length; ++i) {
                    // +2 as idx begins from 1 and first value is the id.
                    keys[i] = rs.getString(i + 2);
                }

                m_keyValues.put(id, keys);

                return keys;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to load group key for id: " + id, e);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    m_prepPool.releaseStatement(stmt);
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Failed to release the prepared statement", e);
            }
        }
        // Reached only when the query ran but returned no rows.
        LOG.log(Level.SEVERE, "Failed to load group key for id: " + id + " - no rows returned from db!");
        return null;
    }

    /**
     * Get the group key that represents the given id value. You can pass any
     * string delimiter you wish between every column.
     * 
     * @param id
     *            value.
     * @return group key representation.
     */
    public String getGroupKey(Long id, String delimiter) {
        String[] values = (String[]) m_keyValues.get(id);

        if (values == null) {
            // A cache miss costs one query per id. The result is cached when it is found.
            values = loadGroupKey(id);
        }

        if (values == null) {
            return null;
        }

        // Values are joined with the delimiter, and the trailing one is cut by a single character,
        // so only one-character delimiters work. For example, {"a","b"} with "/" gives "a/b". A
        // null column shows as "null".
        String groupKey = "";
        for (int i = 0; i < values.length; ++i) {
            groupKey += values[i] + delimiter;
        }
        return groupKey.substring(0, groupKey.length() - 1);
    }
}
