package com.talnoro.multiwaysplitpane;

import java.awt.Component;

/**
 * A place that a {@link ComponentSelector} fills with a component.
 */
public interface CreatableObject
{
    /**
     * True marks the place as waiting for a component that setComponent brings later.
     */
    void setDelayed(boolean delayed);

    /**
     * Delivers the component of the given type made by src. A null comp means creation failed.
     */
    void setComponent(Component comp, String type, ComponentSource src);

    /**
     * The source of the component now held, or null.
     */
    ComponentSource getComponentCreator();
}
