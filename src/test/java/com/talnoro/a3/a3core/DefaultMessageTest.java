/*
 * Checks that DefaultMessage keeps fields in insertion order, that an indexed add shifts later
 * fields, and that it finds fields by name. It also checks that a name lookup returns the same
 * instance that was added, that unknown names give null instead of an exception, and that removal
 * by index also removes the name lookup.
 */
package com.talnoro.a3.a3core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DefaultMessageTest
{
    @Test
    public void keepsFieldOrderAndFindsFieldsByName()
    {
        Message msg = new DefaultMessage();
        MessageField b = new MessageField("b", 2);
        msg.add(new MessageField("c", 3));
        msg.add(new MessageField("a", 1));
        // Inserting at index 0 pushes "c" and "a" back, so iteration order becomes b, c, a even
        // though b was added last.
        msg.add(0, b);

        List<String> names = new ArrayList<String>();
        for (MessageField field : msg)
        {
            names.add(field.getName());
        }
        assertEquals(List.of("b", "c", "a"), names);
        assertEquals("a", msg.get(2).getName());

        assertSame(b, msg.get("b"));
        // getChild reaches the same field as get by name; its value is 1 because "a" was built
        // with 1.
        assertEquals(1, msg.getChild("a").getValue());
        assertNull(msg.get("x"));
        assertNull(msg.getChild("x"));

        // Removing index 0 drops "b", so "c" moves to index 0 and a lookup of "b" gives null.
        msg.remove(0);
        assertNull(msg.get("b"));
        assertEquals("c", msg.get(0).getName());
    }
}
