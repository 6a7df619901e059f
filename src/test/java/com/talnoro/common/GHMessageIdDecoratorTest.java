/*
 * Tests GHMessageIdDecorator.decorate, which takes a bundle base name and a class. It rewrites
 * that class's static String fields whose names appear as keys in the bundle. The nested Ids
 * bundle provides one key and Holder provides two public static fields, so one field should change
 * and one stay. The test first runs against a bundle name that does not resolve, then against Ids.
 * This order checks both the no-op case and the prefix format "id: text".
 */
package com.talnoro.common;

import static org.junit.Assert.assertEquals;

import java.util.ListResourceBundle;

import org.junit.Test;

public class GHMessageIdDecoratorTest
{
    /** Message id bundle used by the test: only Holder.withId has an id. */
    public static class Ids extends ListResourceBundle
    {
        @Override
        protected Object[][] getContents()
        {
            // The key must equal a Holder field name exactly; "withoutId" has no entry, so that
            // field must be left alone.
            return new Object[][] { { "withId", "GHV0001" } };
        }
    }

    public static class Holder
    {
        public static String withId;
        public static String withoutId;
    }

    /**
     * Where the id bundle exists, fields with an id get it in front of their text and the others
     * keep theirs; where it does not exist, nothing changes and nothing is thrown.
     */
    @Test
    public void testIdsArePutInFrontWhereTheBundleHasThem()
    {
        // The fields are static and keep values across tests in one JVM, so they are reset before
        // each decorate call.
        Holder.withId = "Disk full";
        Holder.withoutId = "Done";

        // Runs before the real bundle so the fields still hold their raw texts; swapping the two
        // calls would leave the prefix in place and hide whether the missing bundle changed
        // anything.
        GHMessageIdDecorator.decorate("com.talnoro.common.NoSuchMessageIds", Holder.class);
        assertEquals("Disk full", Holder.withId);
        assertEquals("Done", Holder.withoutId);

        // getName gives the binary name of the nested class, with '$' before "Ids", which is the
        // name the bundle must be loaded by.
        GHMessageIdDecorator.decorate(Ids.class.getName(), Holder.class);
        assertEquals("GHV0001: Disk full", Holder.withId);
        assertEquals("Done", Holder.withoutId);
    }
}
