/*
 * Defines the message contract used across a3core: iteration walks the fields in the order they
 * were added, and lookups by position or name give null rather than throwing when nothing matches.
 */
package com.talnoro.a3.a3core;

/**
 * An ordered list of named fields. Fields keep the order in which they were added and can be
 * looked up by position or by name.
 */
public interface Message
    extends Iterable<MessageField>
{
    int size();

    /**
     * @return the field at that position, or null when the position is past the last field.
     */
    MessageField get(int index);

    /**
     * @return the first field with that name, or null when there is none.
     */
    MessageField get(String name);

    /**
     * Same as {@link #get(String)}.
     */
    MessageField getChild(String name);

    void add(MessageField field);

    void add(int index, MessageField field);

    MessageField remove(int index);
}
