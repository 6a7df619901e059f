/*
 * Pairs one counter with a fixed value for it, a flag saying whether the parent is MRV, and an
 * optional caller-supplied object. All four are set once in the constructor. Series1D.setSeries2D
 * reads the counter's friendly name and this fixed value to build its series and display text.
 */
package com.talnoro.ghviewer.dictionary.series;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;

public class Series
{
    private final IDictionaryCounter m_counter;
    private final Object m_value;
    private final boolean m_isParentMRV;
    private final Object m_userObject;

    public Series(IDictionaryCounter p_counter, Object p_value, boolean p_isParentMRV)
    {
        // Without a user object, the fourth field is left null.
        this(p_counter, p_value, p_isParentMRV, null);
    }

    public Series(IDictionaryCounter p_counter, Object p_value, boolean p_isParentMRV, Object userObject)
    {
        super();
        this.m_counter = p_counter;
        this.m_value = p_value;
        this.m_isParentMRV = p_isParentMRV;
        this.m_userObject = userObject;
    }
    public IDictionaryCounter getCounter()
    {
        return m_counter;
    }
    public Object getFixedValue()
    {
        return m_value;
    }
    
    public boolean isParentMRV()
    {
        return m_isParentMRV;
    }
    
    public Object getUserObject()
    {
        return m_userObject;
    }
}
