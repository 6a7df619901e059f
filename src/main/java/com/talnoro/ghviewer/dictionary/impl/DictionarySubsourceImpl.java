/*
 * Represents one node in a tree of subsources, with a parent, a dictionary, a datasource and the
 * SubCoreDetail it describes. The constructor builds the counter sets once. Time-series counters
 * are fixed ones from the SubCoreDetail merged with dynamic ones from the datasource, sorted by
 * friendly name. Index counters come from the detail's mrv and are keyed by id. The getters expose
 * these sets and the detail's names, and getSeriesData passes series queries straight to the
 * datasource with this node as the subsource.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.dictionary.IDictionary;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryDatasource;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;
import com.talnoro.utils.locale.LocaleSensitiveStringComparator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictionarySubsourceImpl
implements IDictionarySubsource
{
    /**
     * Orders counters by friendly name with a locale-sensitive string comparison, so the
     * time-series list reads alphabetically in the user's locale.
     */
    private class CounterComparator
    implements
    Comparator<IDictionaryCounter>
    {
        @Override
        public int compare(IDictionaryCounter o1, IDictionaryCounter o2)
        {
            return LocaleSensitiveStringComparator.compare(o1.getFriendlyName(), o2.getFriendlyName());
        }
    }

    private final IDictionarySubsource m_parent; //Parent Node.
    private final IDictionaryDatasource m_datasource; //Generating Datasource.
    private final IDictionary m_dictionary;
    private final SubCoreDetail m_subCoreDetail;

    /**
     * Index counters keyed by counter id; a repeated id keeps only the last counter built for it.
     */
    private final Map<String, IDictionaryCounter> m_mrvIndex;
    /**
     * Fixed and dynamic time-series counters together, sorted once in the constructor and never
     * changed afterwards.
     */
    private final List<IDictionaryCounter> m_tsSortedCounters;


    /**
     * Constructor.
     * @param p_parent
     * @param p_dictionary
     * @param p_datasource
     * @param p_subCoreDetail
     */
    public DictionarySubsourceImpl(IDictionarySubsource p_parent, 
            IDictionary p_dictionary,
            IDictionaryDatasource p_datasource, SubCoreDetail p_subCoreDetail)
    {
        m_mrvIndex = new HashMap<String, IDictionaryCounter>();
        m_tsSortedCounters = new ArrayList<IDictionaryCounter>();
        // All fields are assigned before this object is handed to DictionaryCounterImpl and to the
        // datasource below, so those calls see a fully wired parent, dictionary and detail.
        m_parent = p_parent;
        m_dictionary = p_dictionary;
        m_datasource = p_datasource;
        m_subCoreDetail = p_subCoreDetail;

        //Add the fixed time series counters.
        final Map<String, IDictionaryCounter> tsCounters = new HashMap<String, IDictionaryCounter>();
        for (final ICounter counter : m_subCoreDetail.getTimeSeries())
        {
            final IDictionaryCounter dictionaryCounter;
            // Only counters for which testAttribute(32) is true become time-series counters; the
            // rest are dropped.
            if (counter.testAttribute(32))
            {
                dictionaryCounter = new DictionaryCounterImpl(this, counter);
                tsCounters.put(counter.getId(), dictionaryCounter);
            }
        }

        // HashMap order does not matter here because the whole list is sorted after the dynamic
        // counters are added.
        m_tsSortedCounters.addAll(tsCounters.values());

        // add the dynamic time series counters if any
        m_tsSortedCounters.addAll(m_datasource.getDynamicCounters(this));
        // The sort covers the fixed and dynamic counters together; a dynamic counter is not
        // checked against the fixed ones, so both can appear.
        Collections.sort(m_tsSortedCounters, new CounterComparator());

        //Add the index counters.
        for (final ICounter counter : m_subCoreDetail.mrv.getIndexCounters())
        {
            // Every index counter is wrapped, with no attribute filter, unlike the time-series
            // counters.
            final IDictionaryCounter dictionaryCounter = new DictionaryCounterImpl(this, counter);
            m_mrvIndex.put(counter.getId(), dictionaryCounter);
        }
    }

    @Override
    public IDictionaryDatasource getDatasource()
    {
        return m_datasource;
    }
    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getFriendlyName()
     */
    @Override
    public String getFriendlyName()
    {
        return m_subCoreDetail.friendlyName;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getIndexCounters()
     */
    @Override
    public Collection<IDictionaryCounter> getIndexCounters()
    {
        // Returns a new list on each call, so callers can change it freely; its order follows the
        // HashMap, not the names.
        return new ArrayList<IDictionaryCounter>(m_mrvIndex.values());
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getParent()
     */
    @Override
    public IDictionarySubsource getParent()
    {
        return m_parent;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getSubCoreDetail()
     */
    @Override
    public SubCoreDetail getSubCoreDetail()
    {
        return m_subCoreDetail;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getTimeSeriesCounters()
     */
    @Override
    public Collection<IDictionaryCounter> getTimeSeriesCounters()
    {
        // Read-only view that keeps the sorted order from the constructor.
        return Collections.unmodifiableCollection(m_tsSortedCounters);
    }

    @Override
    public IDictionary getDictionary()
    {
        return m_dictionary;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getUniqueName()
     */
    @Override
    public String getUniqueName()
    {
        // The unique name is the detail's uniqueId, separate from the friendly name used for
        // sorting and display.
        return m_subCoreDetail.uniqueId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Only the friendly name is shown, as in {friendlyName=X}.
        builder.append( "{" ).append( "friendlyName=" ).append(
                getFriendlyName() ).append( "}" );
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.dictionary.IDictionarySubsource#getSeriesData(java.sql.Connection, java.util.Collection, com.talnoro.ghviewer.dictionary.series.Series1D, long, long, long, long, com.talnoro.ghviewer.dictionary.series.TimeSeriesData)
     */
    @Override
	public Collection<TimeSeriesData> getSeriesData( Connection cn,
			Collection<IDictionaryCounter> counters,Series1D series,
			long p_startTime,long p_endTime,
			long p_id,long p_summaryInterval,
			TimeSeriesData update )
            throws SQLHandlerException
    {
        // Adds this subsource to the arguments and leaves all querying to the datasource; its
        // SQLHandlerException passes through unchanged.
        return getDatasource().getSeriesData(cn, this, counters, series, p_startTime, p_endTime, p_id, p_summaryInterval, update);
    }
}
