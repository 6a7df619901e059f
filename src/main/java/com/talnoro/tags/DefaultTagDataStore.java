/*
 * In-memory TagDataStore that keeps values and types in two HashMaps keyed by tag name.
 */
package com.talnoro.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * A tag store held in memory.
 */
public class DefaultTagDataStore implements TagDataStore
{
    private final Map<String, String> m_values = new HashMap<String, String>();
    private final Map<String, TagType> m_types = new HashMap<String, TagType>();

    @Override
    public void newValue(String name, TagType type, String value)
    {
        // Both maps are written together, so a name has a type entry exactly when it has a value
        // entry; a null type or value is stored as given.
        m_values.put(name, value);
        m_types.put(name, type);
    }

    @Override
    public String getValue(String name)
    {
        return m_values.get(name);
    }

    @Override
    public TagType getType(String name)
    {
        return m_types.get(name);
    }
}
