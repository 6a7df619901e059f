/*
 * Stores a counter's time series as parallel lists of doubles keyed by slot number, with the time
 * slot serving as the shared x axis. Raw points fill the time and complete-series slots, while
 * summaries fill the time, sample size, average, minimum and maximum slots. Each batch append
 * holds the data map's lock and, if anything was added, notifies listeners with the index of the
 * first new entry. getXYLine pairs the time list with a chosen slot's list for plotting.
 */
package com.talnoro.ghviewer.dictionary.series;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.update.ITimeSeriesDataUpdateListener;
import com.talnoro.ghviewer.dictionary.update.TimeSeriesDataEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TimeSeriesData
{
    /**
     * Slot keys are distinct powers of two. The time slot is private and cannot be requested as a
     * y axis.
     */
    private static final Integer DATA_SLOT_TIME = Integer.valueOf(1);
    public static final Integer DATA_SLOT_COMPLETE_SERIES = Integer.valueOf(2);
    public static final Integer DATA_SLOT_MINIMUM = Integer.valueOf(4);
    public static final Integer DATA_SLOT_MAXIMUM = Integer.valueOf(8);
    public static final Integer DATA_SLOT_AVERAGE = Integer.valueOf(16);
    public static final Integer DATA_SLOT_SAMPLE_SIZE = Integer.valueOf(32);

    /**
     * Used by X_getSlotText to name a slot in exception messages.
     */
    private static final HashMap<Integer, String> SLOT_NAMES = new HashMap<Integer, String>();

    static
    {
        SLOT_NAMES.put(DATA_SLOT_TIME, "time");
        SLOT_NAMES.put(DATA_SLOT_AVERAGE, "average");
        SLOT_NAMES.put(DATA_SLOT_COMPLETE_SERIES, "complete series");
        SLOT_NAMES.put(DATA_SLOT_MAXIMUM, "maximum");
        SLOT_NAMES.put(DATA_SLOT_MINIMUM, "minimum");
        SLOT_NAMES.put(DATA_SLOT_SAMPLE_SIZE, "sample size");
    }

    private final HashMap<Integer, List<Double>> m_data = new HashMap<Integer, List<Double>>();
    private final Series1D m_series1d;
    private final IDictionaryCounter m_counter;
    /**
     * Starts at the requested end time and is only ever raised, by later point times.
     */
    private long m_reqEndTime;
    /**
     * Set to -1 when the four-argument constructor is used.
     */
    private final long m_interval;
    private final long m_instanceId;
    
    /**
     * A copy-on-write set lets listeners be added or removed during dispatch without extra
     * locking.
     */
    private final Set<ITimeSeriesDataUpdateListener> m_updateListeners = new CopyOnWriteArraySet<ITimeSeriesDataUpdateListener>();

    public TimeSeriesData(IDictionaryCounter p_counter, Series1D p_seriesSummary, long p_endTime, long p_instanceId)
    {
        this(p_counter, p_seriesSummary, p_endTime, p_instanceId, -1);
    }

    public TimeSeriesData(IDictionaryCounter p_counter, Series1D p_seriesSummary, long p_endTime, long p_instanceId,
            long p_summaryInterval)
    {
        super();
        m_counter = p_counter;
        m_series1d = p_seriesSummary;
        m_reqEndTime = p_endTime;
        m_instanceId = p_instanceId;
        m_interval = p_summaryInterval;
    }

    public void addListener(ITimeSeriesDataUpdateListener p_listener)
    {
        m_updateListeners.add(p_listener);
    }
    
    public void addAllPoints(Collection<PointDouble> p_seriesData)
    {
        synchronized (m_data)
        {
            List<Double> timeSlot = X_getDataList(DATA_SLOT_TIME);
            List<Double> seriesSlot = X_getDataList(DATA_SLOT_COMPLETE_SERIES);
            // The index the first new point will take; for example, 10 when ten times are already
            // stored.
            long startIndex = timeSlot.size();
            for (PointDouble data : p_seriesData)
            {
            	double time = data.getTime();
				// Only a point beyond the current end time moves it, and the cast truncates: a
				// point at 1500.7 raises an end time of 1000 to 1500.
				if (time> m_reqEndTime){
					m_reqEndTime = (long)time;
				}
                timeSlot.add(data.getTime());
                seriesSlot.add(data.getValue());
            }
            long endIndex = timeSlot.size();
            // An empty batch fires no event.
            if(startIndex != endIndex)
            {
                endIndex--;
                TimeSeriesDataEvent event = new TimeSeriesDataEvent(startIndex);
                // Listeners run while the data lock is held.
                X_fireChangeEvent(event);
            }
        }
    }

    public void addAllSummaries(Collection<SummaryBean> p_summaryData)
    {
        synchronized (m_data)
        {
            List<Double> timeSlot = X_getDataList(DATA_SLOT_TIME);
            List<Double> sampleSlot = X_getDataList(DATA_SLOT_SAMPLE_SIZE);
            List<Double> averageSlot = X_getDataList(DATA_SLOT_AVERAGE);
            List<Double> minSlot = X_getDataList(DATA_SLOT_MINIMUM);
            List<Double> maxSlot = X_getDataList(DATA_SLOT_MAXIMUM);
            long startIndex = timeSlot.size();
            for (SummaryBean data : p_summaryData)
            {
                timeSlot.add(data.getTime());
                sampleSlot.add(data.getSampleCount());
                averageSlot.add(data.getAverage());
                minSlot.add(data.getMinimum());
                maxSlot.add(data.getMaximum());
            }
            long endIndex = timeSlot.size();
            if(startIndex != endIndex)
            {
                endIndex--;
                TimeSeriesDataEvent event = new TimeSeriesDataEvent(startIndex);
                X_fireChangeEvent(event);
            }
        }
    }

    public IDictionaryCounter getCounter()
    {
        return m_counter;
    }

    public long getInstanceId()
    {
        return m_instanceId;
    }

    public XYLineDouble getXYLine(Integer p_slot) throws InvalidSlotException
    {
        // The identity check matches autoboxed 1, because small Integer values are cached. A slot
        // that no batch has touched, such as AVERAGE on a points-only series, is rejected.
        if (p_slot == DATA_SLOT_TIME || !m_data.containsKey(p_slot))
        {
            throw new InvalidSlotException("TimeSeriesData does not contain data for the specified slot: "
                    + X_getSlotText(p_slot));
        }

        // The returned line shares the live lists, so later appends show through it and through
        // its data count.
        List<Double> x_axis = m_data.get(DATA_SLOT_TIME);
        List<Double> y_axis = m_data.get(p_slot);
        return new XYLineDouble(x_axis, y_axis);
    }

	/** @return changes to when the original request was sought up to.  Any observed endTimes are also used. */
    public long getRequestedSeriesEndTime(){
    	return m_reqEndTime;
    }
    
    public Series1D getSeries1D()
    {
        return m_series1d;
    }

    public long getInterval()
    {
        return m_interval;
    }

    public void removeListener(ITimeSeriesDataUpdateListener p_listener)
    {
        m_updateListeners.remove(p_listener);
    }

    private void X_fireChangeEvent(TimeSeriesDataEvent p_event)
    {
        // Iteration runs over a snapshot, so changes a listener makes to the set affect only later
        // events.
        for (ITimeSeriesDataUpdateListener listener : m_updateListeners)
        {
            listener.onTimeSeriesDataEvent(p_event);
        }
    }

    private List<Double> X_getDataList(Integer p_slot)
    {
        // An empty list is created and stored the first time a slot is used. As a result,
        // containsKey in getXYLine becomes true once any batch has touched the slot, even an empty
        // batch.
        List<Double> dataList = m_data.get(p_slot);
        if (dataList == null)
        {
            dataList = new ArrayList<Double>();
            m_data.put(p_slot, dataList);
        }
        return dataList;
    }

    private String X_getSlotText(Integer p_slot)
    {
        // An unmapped key, such as 64 or null, falls back to a generic label.
        String text = SLOT_NAMES.get(p_slot);
        if (text == null)
        {
            return "unknown slot";
        }
        return text;
    }

}
