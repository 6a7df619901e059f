/*
 * Keeps a message's fields in an array list in insertion order. Position lookups return null past
 * the end instead of throwing. Name lookups scan from the front, so the first of several fields
 * with the same name wins, and getChild is the same name lookup.
 */
package com.talnoro.a3.a3core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Message held in a list of fields.
 */
public class DefaultMessage
    implements Message
{
    /**
     * Holds the fields in insertion order; iterator, toString and both lookups all read this one
     * list.
     */
    private final List<MessageField> m_fields = new ArrayList<MessageField>();

    @Override
    public int size()
    {
        return m_fields.size();
    }

    @Override
    public MessageField get(int index)
    {
        // An empty message gives null for get(0); DBSchemaMgr.persistToDB relies on it.
        return index < m_fields.size() ? m_fields.get(index) : null;
    }

    @Override
    public MessageField get(String name)
    {
        for (MessageField field : m_fields)
        {
            // A null name argument never equals a field name, so it yields null.
            if (field.getName().equals(name))
            {
                return field;
            }
        }
        return null;
    }

    @Override
    public MessageField getChild(String name)
    {
        return get(name);
    }

    @Override
    public void add(MessageField field)
    {
        m_fields.add(field);
    }

    @Override
    public void add(int index, MessageField field)
    {
        m_fields.add(index, field);
    }

    @Override
    public MessageField remove(int index)
    {
        // Unlike get(int), an index outside the list throws IndexOutOfBoundsException rather than
        // returning null.
        return m_fields.remove(index);
    }

    @Override
    public Iterator<MessageField> iterator()
    {
        return m_fields.iterator();
    }

    @Override
    public String toString()
    {
        return m_fields.toString();
    }
}
