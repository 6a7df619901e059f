/*
 * Groups Series1D entries under one subsource, keyed by each entry's series text, and tells
 * registered listeners when entries are added. Adding an entry first calls its setSeries2D, which
 * rebuilds that text from the subsource's unique name and the entry's counters, so the key is
 * taken after that rebuild. An entry whose rebuilt text matches an existing key replaces the older
 * entry. The listener set is guarded by its own lock, while the series map has none.
 */
package com.talnoro.ghviewer.dictionary.series;

import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.update.ISubsourceSeriesUpdateListener;
import com.talnoro.ghviewer.dictionary.update.SubsourceSeriesInfoEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Series2D
{
    private final IDictionarySubsource m_subsource;
    private final Map<String, Series1D> m_series = new HashMap<String, Series1D>();
    private long m_endTime;
    private final long m_instanceId;
    private final Set<ISubsourceSeriesUpdateListener> m_listeners = new HashSet<ISubsourceSeriesUpdateListener>();

    public Series2D(IDictionarySubsource p_subsource, long p_endTime, long p_instId)
    {
        this.m_subsource = p_subsource;
        this.m_endTime = p_endTime;
        this.m_instanceId = p_instId;
    }

    public void addListener(ISubsourceSeriesUpdateListener p_listener)
    {
        if (p_listener == null)
        {
            return;
        }
        synchronized (m_listeners)
        {
            m_listeners.add(p_listener);
        }
    }

    public void addAll(Collection<Series1D> p_seriesInfo, long p_endTime)
    {
        this.m_endTime = p_endTime;
        // The end time is updated even when the collection is null or empty, but no event is fired
        // in that case.
        if (p_seriesInfo == null || p_seriesInfo.size() == 0)
        {
            return;
        }
        for (Series1D info : p_seriesInfo)
        {
            // setSeries2D must run before put, because it produces the series text used as the map
            // key.
            info.setSeries2D(this);
            m_series.put(info.getSeriesText(), info);
        }
        // One event carries the whole collection rather than one event per entry.
        X_fireChangeEvent(new SubsourceSeriesInfoEvent(p_seriesInfo));
    }

    public void add(Series1D p_seriesInfo)
    {
        if (p_seriesInfo == null)
        {
            return;
        }
        p_seriesInfo.setSeries2D(this);
        this.m_series.put(p_seriesInfo.getSeriesText(), p_seriesInfo);
        X_fireChangeEvent(new SubsourceSeriesInfoEvent(p_seriesInfo));
    }

    /**
     * @return The end time of data requested (for subsources that request all data at once).
     */
    public long getEndTime()
    {
        return m_endTime;
    }

    /**
     * @return the instanceId
     */
    public long getInstanceId()
    {
        return m_instanceId;
    }

    /** @return an unmodifiable collection of Series1D objects associated with this Series2D object. */
    public Collection<Series1D> getSeries1D()
    {
        return Collections.unmodifiableCollection(m_series.values());
    }
    
    public IDictionarySubsource getSubsource()
    {
        return m_subsource;
    }

    public void removeListener(ISubsourceSeriesUpdateListener p_listener)
    {
        if (p_listener == null)
        {
            return;
        }
        synchronized (m_listeners)
        {
            m_listeners.remove(p_listener);
        }
    }

    private void X_fireChangeEvent(SubsourceSeriesInfoEvent p_event)
    {
        synchronized (m_listeners)
        {
            for (ISubsourceSeriesUpdateListener listener : m_listeners)
            {
                // Listeners are called while the lock is held, so an addListener or removeListener
                // call from another thread waits until dispatch ends.
                listener.onTimeSubsourceSeriesEvent(p_event);
            }
        }
    }

}
