/*
 * Holds the registered component sources by name, the selector given to the split panes, and the
 * parent component for dialogs. The sources live in one LinkedHashMap, so getComponentSources
 * iterates in insertion order. Adding a name that is already registered replaces its source but
 * keeps its original position, as LinkedHashMap does. The selector is only stored here; nothing in
 * this class calls it.
 */
package com.talnoro.multiwaysplitpane;

import java.awt.Component;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of component sources, keyed by source name in the order they were added, and the
 * selector that the split panes ask to fill their slots.
 */
public class ObjectFactoryMgr
{
    private final Component m_parent;
    private final Map<String, ComponentSource> m_sources = new LinkedHashMap<String, ComponentSource>();
    /**
     * Null until setComponentSelector runs; getComponentSelector returns whatever was last set,
     * null included.
     */
    private ComponentSelector m_selector = null;

    /**
     * parent is the window that dialogs about the sources belong to.
     */
    public ObjectFactoryMgr(Component parent)
    {
        m_parent = parent;
    }

    public Component getParent()
    {
        return m_parent;
    }

    /**
     * A read-only view, name to source, that follows later changes.
     */
    public Map getComponentSources()
    {
        return Collections.unmodifiableMap(m_sources);
    }

    public boolean componentSourceExists(String name)
    {
        return m_sources.containsKey(name);
    }

    /**
     * A source with the name of a registered one replaces it. Null, which a restore gives for a
     * source it cannot build, is ignored.
     */
    public void addComponentSource(ComponentSource src)
    {
        if (src != null)
        {
            m_sources.put(src.getName(), src);
        }
    }

    public void removeComponentSource(ComponentSource src)
    {
        // Removal goes by name, so whatever source is registered under src's name is removed, even
        // if it is a different object.
        m_sources.remove(src.getName());
    }

    public void removeAllComponentSources()
    {
        m_sources.clear();
    }

    public ComponentSelector getComponentSelector()
    {
        return m_selector;
    }

    /**
     * Set by the application before any pane asks for a component.
     */
    public void setComponentSelector(ComponentSelector selector)
    {
        m_selector = selector;
    }
}
