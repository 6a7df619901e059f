/*
 * Holds the most-recent-value table for one sub-source: its table name, its index and value
 * counters, the SQL statements used against it, and a cache from key strings to database row ids.
 * The constructor derives its names from a SubCoreDetail and records an optional parent
 * MostRecentValue. The SQL statement fields start null and are filled by setters from outside.
 * Callers then read them back together with the counter lists to insert, update and select rows.
 * The counter lists are handed out only as read-only views.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.ICounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MostRecentValue
{
    private final SubCoreDetail m_scd;
    private final String        m_tableName;
    private final String        m_name;
    private final String        m_description;
    private final String        m_pluginId;

    private String              m_sqlInsertStmt;
    private String              m_sqlUpdateStmt;
    private String              m_sqlSelectStmt;
    private String              m_sqlPrimarySelectStmt;
    private String[]            m_sqlCreateStmt;

    /**
     * Index and value counters are kept apart, and m_allCounters is kept in addition as their
     * concatenation, index counters first, for lookups by id.
     */
    private final List<ICounter>         m_indexCounters   = new ArrayList<ICounter>();
    private final List<ICounter>         m_valueCounters   = new ArrayList<ICounter>();
    private final List<ICounter>         m_allCounters     = new ArrayList<ICounter>();
    /**
     * Counters used by the primary select statement; stays null until the two-argument
     * setSQLPrimarySelectStmt supplies them.
     */
    private List<ICounter>         m_joinCounters;

    private final HashMap  m_dbKeys = new HashMap();

    private MostRecentValue m_parent = null;

    public MostRecentValue(SubCoreDetail scd, MostRecentValue parent, List<ICounter> idxCounters, List<ICounter> valCounters)
    {
        m_scd = scd;
        m_parent = parent;
        // Table name is prefix plus sub-source id plus "_mrv", e.g. prefix "gh_" and id "cpu" give
        // "gh_cpu_mrv".
        m_tableName = scd.datasource.getTablePrefix() + scd.subsourceId + "_mrv";

        m_description = scd.description;

        m_name   = scd.subsourceId;
        m_pluginId = scd.datasource.getPlugin().getUniqueIdentifier();

        // These calls strip from the caller's lists any counter already held, which changes the
        // lists passed in; at construction both fields are empty, so nothing is removed here.
        addIndexCounters(idxCounters);
        addValueCounters(valCounters);

        // Built from the same caller lists, so the combined list holds index counters followed by
        // value counters.
        m_allCounters.addAll(idxCounters);
        m_allCounters.addAll(valCounters);
    }

    public MostRecentValue getParentMRV()
    {
        return m_parent;
    }

    /**
     * Always stores the new id, replacing any earlier one; returns true only when the key had no
     * id before.
     */
    public boolean addDBKeyValue(String keyValue, long autoId)
    {
        Object v = m_dbKeys.put(keyValue, new Long(autoId));
        return v == null;
    }

    /**
     * Returns null for a key never added.
     */
    public Long getDBKeyValue(String keyValue)
    {
        return (Long)m_dbKeys.get(keyValue);
    }

    /**
     * Appends only counters not already present, but it does so by removing them from the caller's
     * list first.
     */
    protected void addIndexCounters(List idxCounters)
    {
        idxCounters.removeAll(m_indexCounters);
        m_indexCounters.addAll(idxCounters);
    }

    protected void addValueCounters(List valCounters)
    {
        valCounters.removeAll(m_valueCounters);
        m_valueCounters.addAll(valCounters);
    }

    public SubCoreDetail getSubCoreDetail()
    {
        return m_scd;
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public String getName()
    {
        return m_name;
    }

    public String getPluginId()
    {
        return m_pluginId;
    }

    public String getDescription()
    {
        return m_description;
    }

    public List<ICounter> getIndexCounters()
    {
        return Collections.unmodifiableList(m_indexCounters);
    }

    public List<ICounter> getValueCounters()
    {
        return Collections.unmodifiableList(m_valueCounters);
    }

    public List<ICounter> getAllCounters()
    {
        return Collections.unmodifiableList(m_allCounters);
    }

    public String getSQLUpdateStmt()
    {
        return m_sqlUpdateStmt;
    }

    public void setSQLUpdateStmt(String updateStmt)
    {
        m_sqlUpdateStmt = updateStmt;
    }

    public String getSQLInsertStmt()
    {
        return m_sqlInsertStmt;
    }

    public void setSQLInsertStmt(String insertStmt)
    {
        m_sqlInsertStmt = insertStmt;
    }

    public String getSQLSelectStmt()
    {
        return m_sqlSelectStmt;
    }

    public void setSQLSelectStmt(String selectStmt)
    {
        m_sqlSelectStmt = selectStmt;
    }

    public String getSQLPrimarySelectStmt()
    {
        return m_sqlPrimarySelectStmt;
    }

    /**
     * Wraps m_joinCounters directly, so calling this before the two-argument
     * setSQLPrimarySelectStmt throws NullPointerException.
     */
    public List<ICounter> getPrimarySelectCounters()
    {
        return Collections.unmodifiableList(m_joinCounters);
    }

    public void setSQLPrimarySelectStmt(String primaryStmt, List counters)
    {
        m_sqlPrimarySelectStmt = primaryStmt;
        m_joinCounters = counters;
    }

    /**
     * Replaces only the statement and leaves any earlier join counters in place.
     */
    public void setSQLPrimarySelectStmt(String primaryStmt)
    {
        m_sqlPrimarySelectStmt = primaryStmt;
    }

    public String[] getSQLCreateStmt()
    {
        return m_sqlCreateStmt;
    }

    public void setSQLCreateStmt(String[] createStmt)
    {
        m_sqlCreateStmt = createStmt;
    }

    /**
     * Linear search by id over index then value counters; returns the first match or null. Every
     * element must be a Counter, or the cast throws ClassCastException.
     */
    public Counter findCounterMRV(String id)
    {
        Iterator c = m_allCounters.iterator();
        while (c.hasNext())
        {
            Counter ctr = (Counter)c.next();
            if (ctr.getId().equals(id))
                return ctr;
        }

        return null;
    }

    @Override
    public String toString()
    {
        // Yields e.g. "myPlugin/cpu" for plugin id "myPlugin" and sub-source "cpu".
        return m_pluginId + "/" + m_name;
    }
}
