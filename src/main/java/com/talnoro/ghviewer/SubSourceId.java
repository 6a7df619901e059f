/*
 * Identifies a sub-source by wrapping its SubCoreDetail and exposing its ids, display name and
 * datasource. Sorting uses the display name, compared in a locale-sensitive way.
 */
package com.talnoro.ghviewer;

import com.talnoro.utils.locale.LocaleSensitiveStringComparator;

public class SubSourceId implements Comparable
{
    private final SubCoreDetail m_subCore;

    public String getId()
    {
        return m_subCore.subsourceId;
    }

    public SubSourceId(SubCoreDetail scd)
    {
        m_subCore = scd;
    }

    public String getUniqueId()
    {
        return m_subCore.uniqueId;
    }

    public SubCoreDetail getSubCoreDetail()
    {
        return m_subCore;
    }

    public Datasource getDatasource()
    {
        return m_subCore.datasource;
    }

    public String getDisplayId()
    {
        return m_subCore.friendlyName;
    }

    /**
     * A null argument throws NullPointerException, and a non-SubSourceId argument throws
     * ClassCastException.
     */
    public int compareTo(Object o)
    {
        if (o == null)
            throw new NullPointerException();

        return LocaleSensitiveStringComparator.compare(getDisplayId(), ((SubSourceId)o).getDisplayId());
    }
}
