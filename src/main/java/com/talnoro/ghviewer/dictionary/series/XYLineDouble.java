/*
 * Pairs an x list with a y list for one plotted line; the point count is taken from the x list
 * alone.
 */
package com.talnoro.ghviewer.dictionary.series;

import java.util.List;

public class XYLineDouble
{
    private final List<Double> m_xAxis;
    private final List<Double> m_yAxis;

    public XYLineDouble(List<Double> p_xAxis, List<Double> p_yAxis)
    {
        super();
        this.m_xAxis = p_xAxis;
        this.m_yAxis = p_yAxis;
    }

    public long getDataCount()
    {
        return m_xAxis.size();
    }
    
    public List<Double> getXAxis()
    {
        return m_xAxis;
    }
    
    public List<Double> getYAxis()
    {
        return m_yAxis;
    }
}
