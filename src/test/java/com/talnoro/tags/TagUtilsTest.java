/*
 * Pins down what counts as a tag: a name between two %% pairs, but not a lone percent sign and not
 * paired percents around spaced text.
 */
package com.talnoro.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TagUtilsTest
{
    @Test
    public void findsTagsButNotSinglePercentSigns()
    {
        assertTrue(TagUtils.containsTags("\\\\%%host%%\\Processor(_Total)\\% Processor Time"));
        assertFalse(TagUtils.containsTags("\\Processor(_Total)\\% Processor Time"));
        // The text between the %% pairs contains spaces, and this case shows that is not a tag.
        assertFalse(TagUtils.containsTags("100 %% of %% nothing"));
        assertFalse(TagUtils.containsTags((String) null));
        assertTrue(TagUtils.containsTags(new String[] { null, "plain", "%%a%%" }));
        assertFalse(TagUtils.containsTags(new String[] { null, "plain" }));
    }

    @Test
    public void extractsEachNameOnceInOrder()
    {
        // The repeated b is listed once, at its first position, and a dot is allowed inside a
        // name.
        assertEquals(Arrays.asList("b", "a.x"),
            new ArrayList<String>(TagUtils.extractTagNames("%%b%%\\%%a.x%%(%%b%%)")));
        // Across an array, nulls are skipped, adjacent tags in one string come out separately, and
        // m in the last element is not repeated.
        assertEquals(Arrays.asList("m", "p", "q"),
            new ArrayList<String>(TagUtils.extractTags2(new String[] { "%%m%%", null, "%%p%%%%q%%", "%%m%%" })));
    }
}
