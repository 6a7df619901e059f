/*
 * Holds one summary interval: its time, sample count, average, minimum and maximum.
 * TimeSeriesData.addAllSummaries appends each field to its own slot list, so the values of one
 * bean share the same index across all five lists.
 */
package com.talnoro.ghviewer.dictionary.series;

public class SummaryBean
{
    private final Double m_time;
    private final Double m_sampleCount;
    private final Double m_average;
    private final Double m_minimum;
    private final Double m_maximum;

    public SummaryBean(Double p_time, Double p_sampleCount, Double p_average, Double p_min, Double p_max)
    {
        super();
        this.m_time = p_time;
        this.m_sampleCount = p_sampleCount;
        this.m_average = p_average;
        this.m_minimum = p_min;
        this.m_maximum = p_max;
    }
    public Double getAverage()
    {
        return m_average;
    }
    public Double getMaximum()
    {
        return m_maximum;
    }
    public Double getMinimum()
    {
        return m_minimum;
    }
    public Double getSampleCount()
    {
        return m_sampleCount;
    }
    public Double getTime()
    {
        return m_time;
    }
    
}
