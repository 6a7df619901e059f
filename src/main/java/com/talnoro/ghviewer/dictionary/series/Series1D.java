package com.talnoro.ghviewer.dictionary.series;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A single series inside a Series2D, which keys it by getSeriesText. Both texts are rebuilt once
 * setSeries2D runs.
 */
public class Series1D
{
    private long m_dataCount;
    /** [timebased source] start time of data returned as returned by the original request */
    private long m_startTime;
    /** [MRV based source] end time of data as returned by the original request */
    private long m_endTime;
    private long m_mrvId;
    private String m_seriesText;
    private final List<Series> m_series = new ArrayList<Series>();
    private Series2D m_series2d;
    private String m_displayText;

    public void add(Series p_seriesKey)
    {
        m_series.add(p_seriesKey);
    }
    
    public long getDataCount()
    {
        return m_dataCount;
    }
    
    public long getMrvId()
    {
        return m_mrvId;
    }
    
    public Series2D getSeries2D()
    {
        return m_series2d;
    }

    public Collection<Series> getSeries()
    {
        // Read-only view, but it reflects later calls to add.
        return Collections.unmodifiableCollection(m_series);
    }
    public String getDisplayText()
    {
        return m_displayText;
    }
    
    /**
    * Note the x range on this series represents the range of the original query.
    * @return [MRV based source] The end time of data as returned by the original request.
    **/
    public long getEndTime() {
		return m_endTime;
	}
	
    /**
    * Note the x range on this series represents the range of the original query.
    * @return [timebased source] The begining time of the original query.
    **/
	public long getStartTime() {
		return m_startTime;
	}
	
	/**
	 * @return a pre-formatted String that represents a description of this series.
	 * eg: <server>-<subsource> - <counterA>: <counterA_Value>, <counterB>: <counterB_Value>
	 */
	public String getSeriesText()
	{
	    return m_seriesText;
	}
    
    @Deprecated
    public void initialise(long p_mrvId, long p_dataCount, long p_startTime, long p_endTime)
    {
        m_mrvId = p_mrvId;
        m_dataCount = p_dataCount;
        m_startTime = p_startTime;
        m_endTime = p_endTime;
    }
    
    /**
     * seriesText and displayText set here are overwritten if setSeries2D is called afterwards.
     */
    public void initialise(String displayText, String seriesText, long p_mrvId, long p_dataCount, long p_startTime, long p_endTime)
    {
        initialise(p_mrvId, p_dataCount, p_startTime, p_endTime);
        m_seriesText = seriesText;
        m_displayText = displayText;
    }
    
    /**
     * Builds both texts from the Series added so far, so add every Series before calling this.
     * Example: subsource "srv" with counters A=1 and B=2 gives "srv - A: 1, B: 2", and if both are
     * displayed, "1 / 2".
     */
    public void setSeries2D(Series2D p_series2d)
    {
        
        m_series2d = p_series2d;
        
        StringBuilder seriesBuffer = new StringBuilder();
        StringBuilder displayBuffer = new StringBuilder();
        seriesBuffer.append(m_series2d.getSubsource().getUniqueName());
        seriesBuffer.append(" - ");
        
        boolean seriesConcat = false;
        boolean displayConcat = false;
        for (Series series : m_series)
        {
           seriesConcat = makeSeriesText(seriesBuffer, seriesConcat, series);
           // Only counters marked as displayed contribute to the display text. If none are, it
           // stays empty.
           if(series.getCounter().getCounterAttributes().isDisplayed())
           {
               displayConcat = makeDisplayText(displayBuffer, displayConcat, series);
           }
        }

        m_seriesText = seriesBuffer.toString();
        m_displayText = displayBuffer.toString();
    }

    private static boolean makeSeriesText(StringBuilder builder, boolean concat, Series series)
    {
        return makeText(builder, concat, new StringBuilder(String.valueOf(series.getCounter().getFriendlyName())).append(": ").append(series.getFixedValue()).toString(), ", ");
    }
    private static boolean makeDisplayText(StringBuilder builder, boolean concat, Series series)
    {
        return makeText(builder, concat, series.getFixedValue(), " / ");
    }

    /**
     * Puts delim before every value except the first. The returned flag is passed into the next
     * call so that later values get a delimiter.
     */
    private static boolean makeText(StringBuilder builder, boolean concat, Object value, Object delim)
    {
        if(concat)
        {
            builder.append(delim);
        }
        else
        {
            concat = true;
        }
        builder.append(value);
        return concat;
    }

}
