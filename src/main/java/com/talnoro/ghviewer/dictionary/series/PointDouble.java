/*
 * Holds a time and a value together, and neither can be changed after construction.
 * TimeSeriesData.addAllPoints turns the time into a primitive double, so each point must carry a
 * non-null time.
 */
package com.talnoro.ghviewer.dictionary.series;

public class PointDouble
{
    private final Double m_time;
    private final Double m_value;

    public PointDouble(Double p_time, Double p_value)
    {
        super();
        this.m_time = p_time;
        this.m_value = p_value;
    }
    public Double getTime()
    {
        return m_time;
    }
    
    public Double getValue()
    {
        return m_value;
    }
}
