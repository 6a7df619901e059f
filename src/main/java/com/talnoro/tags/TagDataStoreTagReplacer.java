/*
 * Rebuilds the text in one pass over the TAG_PATTERN matches, copying the text between matches and
 * replacing each tag with its store value.
 */
package com.talnoro.tags;

import java.util.regex.Matcher;

/**
 * Replaces each %%name%% tag by the value the store holds for that name. Tags the store has no
 * value for are left as they are. Values are inserted as they are, so tags inside a value are
 * not replaced.
 */
public class TagDataStoreTagReplacer implements TagReplacer
{
    private final TagDataStore m_store;

    public TagDataStoreTagReplacer(TagDataStore store)
    {
        m_store = store;
    }

    @Override
    public CharSequence processTaggedString(String text)
    {
        StringBuilder result = new StringBuilder();
        if (text == null)
        {
            // Null text gives an empty builder, not null.
            return result;
        }
        Matcher m = TagUtils.TAG_PATTERN.matcher(text);
        int last = 0;
        while (m.find())
        {
            String value = m_store.getValue(m.group(1));
            result.append(text, last, m.start());
            // Example: with x = "1" and no value for y, "a %%x%% %%y%%" becomes "a 1 %%y%%".
            result.append(value != null ? value : m.group());
            last = m.end();
        }
        result.append(text, last, text.length());
        return result;
    }
}
