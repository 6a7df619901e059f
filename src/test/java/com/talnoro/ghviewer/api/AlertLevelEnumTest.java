/*
 * Tests AlertLevelEnum.textToEnum both ways. Every level's toString must map back to that level.
 * The lower-case texts stored in the alerts table must map to HIGH, MEDIUM and LOW. Unknown text
 * and null must both give UNKNOWN rather than an exception.
 */
package com.talnoro.ghviewer.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlertLevelEnumTest
{
    /**
     * Each level's text turns back into that level, and the texts are the values the alerts table
     * stores and filters on ('high', 'medium', 'low'); anything else is UNKNOWN.
     */
    @Test
    public void testTextsTurnBackIntoLevels()
    {
        for (AlertLevelEnum level : AlertLevelEnum.values())
        {
            // Includes UNKNOWN itself, so its own text must also map back to UNKNOWN.
            assertEquals(level, AlertLevelEnum.textToEnum(level.toString()));
        }
        assertEquals(AlertLevelEnum.HIGH, AlertLevelEnum.textToEnum("high"));
        assertEquals(AlertLevelEnum.MEDIUM, AlertLevelEnum.textToEnum("medium"));
        assertEquals(AlertLevelEnum.LOW, AlertLevelEnum.textToEnum("low"));
        assertEquals(AlertLevelEnum.UNKNOWN, AlertLevelEnum.textToEnum("severe"));
        assertEquals(AlertLevelEnum.UNKNOWN, AlertLevelEnum.textToEnum(null));
    }
}
