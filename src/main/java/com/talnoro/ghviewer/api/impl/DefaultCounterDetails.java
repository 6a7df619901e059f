/*
 * Mutable holder of a counter's id, friendly name, description and owning subsource name; the
 * constructor fills all four, and each can be read or replaced through its getter and setter.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.IDatasourceCounterDetail;

public class DefaultCounterDetails implements IDatasourceCounterDetail
{

    /**
     * Can also be set after construction, so an instance's id may change after it has been placed
     * in a list.
     */
    private String m_counterId;

    private String m_counterName;

    private String m_counterDescription;

    private String m_subsourceName;

    /**
     * Values are stored as given; nulls are accepted and the getters return them unchanged.
     */
    public DefaultCounterDetails(String p_counterId, String p_counterName, String p_counterDescription, String p_subsourceName)
    {
        m_counterId = p_counterId;
        m_counterName = p_counterName;
        m_counterDescription = p_counterDescription;
        m_subsourceName = p_subsourceName;
    }

    public String getCounterDescription()
    {
        return m_counterDescription;
    }

    public void setCounterDescription(String counterDescription)
    {
        this.m_counterDescription = counterDescription;
    }

    public String getCounterId()
    {
        return m_counterId;
    }

    public void setCounterId(String counterId)
    {
        this.m_counterId = counterId;
    }

    public String getCounterName()
    {
        return m_counterName;
    }

    public void setCounterName(String counterName)
    {
        this.m_counterName = counterName;
    }

    public String getSubsourceName()
    {
        return m_subsourceName;
    }

    public void setSubsourceName(String subsourceName)
    {
        this.m_subsourceName = subsourceName;
    }

}
