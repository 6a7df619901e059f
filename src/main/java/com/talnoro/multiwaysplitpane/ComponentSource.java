/*
 * Declares what a provider of display components must do: create components by type, optionally
 * from saved state, save each component's state and its own settings, and take components back.
 * Its name identifies it in its manager, so a saved layout can find it again by name.
 */
package com.talnoro.multiwaysplitpane;

import com.talnoro.config.Config;

import java.awt.Component;
import java.util.Collection;

/**
 * A named source of display components, registered with an {@link ObjectFactoryMgr} under its
 * name. Components are asked for by type and handed back with returnObject once no longer shown.
 */
public interface ComponentSource
{
    /**
     * The kind of source; a workspace restores the source from it.
     */
    String getType();

    String getName();

    /**
     * The components created and not yet returned.
     */
    Collection getCreatedList();

    /**
     * Creates a component of the given type. cfg is what saveObjectState wrote for an earlier
     * component, or null.
     */
    Component createObject(String type, Config cfg);

    /**
     * Writes the state of one component into cfg; returns false when there is nothing to keep.
     */
    boolean saveObjectState(String type, Object comp, Config cfg);

    /**
     * Takes back a component this source created. type may be null.
     */
    void returnObject(String type, Object comp);

    /**
     * Writes the source's own settings into cfg.
     */
    void saveState(Config cfg);
}
