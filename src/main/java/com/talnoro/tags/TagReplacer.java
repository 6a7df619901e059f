package com.talnoro.tags;

/**
 * Replaces the %%name%% tags in a text.
 */
public interface TagReplacer
{
    /**
     * @return the text with its tags replaced
     */
    CharSequence processTaggedString(String text);
}
