/*
 * Defines a tree of named elements, each with a map of string attributes and an ordered list of
 * children. Typed getters and setters convert to and from the stored strings. createNew yields
 * detached nodes of the same implementation, so callers can build and copy trees without naming a
 * class, and copyTo replicates a whole subtree into another node.
 */
package com.talnoro.config;

import java.util.Iterator;
import java.util.List;

/**
 * A named configuration element with string attributes and an ordered list of child elements.
 * Absent attributes read back as null, or as the default given.
 */
public interface Config
{
    String getName();

    /**
     * In SimpleXMLConfig this name is the XML tag that gets written.
     */
    void setName(String name);

    /** A new, detached config of the same class as this one. */
    Config createNew();

    /** A new, detached config of the same class as this one, with the given name. */
    Config createNew(String name);

    /** Appends a child; the order of children is kept. */
    void addChild(Config child);

    /** Copies name, attributes and (deeply) children into the target. */
    void copyTo(Config target);

    /** The first child with that name, or null. */
    Config getChild(String name);

    /** The first child with that name, or dflt. */
    Config getChild(String name, Config dflt);

    List<Config> getChildren();

    List<Config> getChildrenCalled(String name);

    Iterator<Config> getChildren_iterator();

    Iterator<Config> getChildrenWithName_iterator(String name);

    /** The attribute value, or null if absent. */
    String getString(String key);

    String getString(String key, String dflt);

    boolean getBoolean(String key, boolean dflt);

    int getInt(String key, int dflt);

    long getLong(String key, long dflt);

    double getDouble(String key, double dflt);

    /** True only if the attribute is present and parses as a double. */
    boolean isDouble(String key);

    /** Sets an attribute; a null value removes it. */
    void set(String key, String value);

    void set(String key, boolean value);

    void set(String key, int value);

    void set(String key, long value);

    void set(String key, double value);

    /** Same as {@link #set(String, String)}. */
    void setString(String key, String value);
}
