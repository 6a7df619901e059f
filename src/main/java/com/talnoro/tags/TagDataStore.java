package com.talnoro.tags;

/**
 * Holds tag values by tag name. A tag is written in text as %%name%%.
 */
public interface TagDataStore
{
    /**
     * Sets the value of a tag, replacing any earlier value of that name.
     *
     * @param name the tag name, without the %% markers
     * @param type where the value comes from; may be null
     * @param value the text that replaces the tag
     */
    void newValue(String name, TagType type, String value);

    /**
     * @return the value of the tag, or null if the store has none
     */
    String getValue(String name);

    /**
     * @return the type given with the tag's value, or null if the store has no such tag
     */
    TagType getType(String name);
}
