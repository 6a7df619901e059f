/*
 * Its value is a String and never a Message, so each such field gets the OBJECT type code.
 */
package com.talnoro.a3.a3core;

/**
 * A message field holding a string.
 */
public class DefaultMessageField
    extends MessageField
{
    public DefaultMessageField(String name, String value)
    {
        super(name, value);
    }
}
