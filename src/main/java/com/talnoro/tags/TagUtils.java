/*
 * Every method scans with TAG_PATTERN, which TagDataStoreTagReplacer also uses, so detection,
 * extraction and replacement all agree on what counts as a tag. Example: "%%a%%%%b%%" holds tags a
 * and b, while "%%a b%%" holds none because the name stops at white space. The name collections
 * are LinkedHashSets, which drop duplicates and keep the order in which names were first seen.
 */
package com.talnoro.tags;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds %%name%% tags in text. A tag name is one or more characters that are neither '%' nor
 * white space, so "% Processor Time" or "100 %%" hold no tag.
 */
public final class TagUtils
{
    /** Group 1 is the tag name. */
    static final Pattern TAG_PATTERN = Pattern.compile("%%([^%\\s]+)%%");

    private TagUtils()
    {
    }

    /**
     * @return true if the text holds at least one tag; false for null
     */
    public static boolean containsTags(String text)
    {
        return text != null && TAG_PATTERN.matcher(text).find();
    }

    /**
     * @return true if any of the texts holds a tag; null entries hold none
     */
    public static boolean containsTags(String[] texts)
    {
        // Returns at the first text that holds a tag; texts itself must not be null.
        for (String text : texts)
        {
            if (containsTags(text))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the names of the tags in the text, each once, in order of first appearance;
     *         empty for null
     */
    public static Collection<String> extractTagNames(String text)
    {
        Set<String> names = new LinkedHashSet<String>();
        X_addTagNames(text, names);
        return names;
    }

    /**
     * @return the names of the tags in all the texts, each once, in order of first appearance
     */
    public static Collection<? extends String> extractTags2(String[] texts)
    {
        Set<String> names = new LinkedHashSet<String>();
        for (String text : texts)
        {
            X_addTagNames(text, names);
        }
        return names;
    }

    private static void X_addTagNames(String text, Set<String> names)
    {
        // Null text adds nothing, which gives the empty result of extractTagNames and skips null
        // entries in extractTags2.
        if (text == null)
        {
            return;
        }
        Matcher m = TAG_PATTERN.matcher(text);
        while (m.find())
        {
            names.add(m.group(1));
        }
    }
}
