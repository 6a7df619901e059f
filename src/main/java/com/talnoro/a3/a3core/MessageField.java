/*
 * Holds an unchangeable name, value and integer type code for one message entry. The two-argument
 * constructor derives the code from the value, while the three-argument one takes it as given.
 * containsMessage tests the value itself, so with an explicit code it may not agree with getType.
 */
package com.talnoro.a3.a3core;

import com.talnoro.type.NativeTypes;

/**
 * A named value of a {@link Message}, with a type code from {@link NativeTypes}.
 */
public class MessageField
{
    private final String m_name;
    private final Object m_value;
    private final int m_type;

    /**
     * The type is MESSAGE for a Message value and OBJECT for anything else.
     */
    public MessageField(String name, Object value)
    {
        // A null value is not a Message, so it gets OBJECT.
        this(name, value, (value instanceof Message ? NativeTypes.MESSAGE : NativeTypes.OBJECT).getType());
    }

    public MessageField(String name, Object value, int type)
    {
        m_name = name;
        m_value = value;
        m_type = type;
    }

    public String getName()
    {
        return m_name;
    }

    public Object getValue()
    {
        return m_value;
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * @return true when the value is a nested Message.
     */
    public boolean containsMessage()
    {
        return m_value instanceof Message;
    }

    @Override
    public String toString()
    {
        return m_name + "=" + m_value;
    }
}
