/*
 * Holds wizard state as name-value pairs in one map. Setting a name again replaces its value. A
 * name set to null cannot be told apart from a name that was never set.
 */
package com.talnoro.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * Named attributes shared by the pages of a wizard and by the code that starts it and reads its
 * result. Values may be null.
 */
public class WizardContext
{
    /**
     * A HashMap, so a null name is accepted as a key, and entries have no defined order.
     */
    private final Map<String, Object> m_attributes = new HashMap<String, Object>();

    /**
     * Returns null when the attribute was never set or was set to null.
     */
    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        m_attributes.put(name, value);
    }
}
