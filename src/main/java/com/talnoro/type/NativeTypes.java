/*
 * Fixed numeric codes for object and message fields, read through getType and turned into names by
 * TypeManager.
 */
package com.talnoro.type;

/**
 * Type codes of message fields. The codes stay clear of the counter types 0, 1, 2, 4 and 8.
 */
public enum NativeTypes
{
    OBJECT(16),
    MESSAGE(32);

    private final int m_type;

    private NativeTypes(int type)
    {
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }
}
