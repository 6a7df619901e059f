/*
 * Checks that the replacer substitutes tags held in the store, leaves unknown tags and lone
 * percent signs as written, and passes tag-free text through.
 */
package com.talnoro.tags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagDataStoreTagReplacerTest
{
    @Test
    public void replacesKnownTagsAndKeepsUnknownOnes()
    {
        TagDataStore store = new DefaultTagDataStore();
        store.newValue("host", TagType.USER, "srv1");
        store.newValue("inst", null, "%%host%%");
        TagReplacer replacer = new TagDataStoreTagReplacer(store);

        // inst's value %%host%% is inserted as it stands and not replaced again, so substitution
        // is a single pass.
        assertEquals("\\\\srv1\\Obj(%%host%%)\\% Time %%other%%",
            replacer.processTaggedString("\\\\%%host%%\\Obj(%%inst%%)\\% Time %%other%%").toString());
        assertEquals("no tags", replacer.processTaggedString("no tags").toString());
    }
}
