package com.talnoro.multiwaysplitpane;

import java.awt.Component;

/**
 * Lets the user choose what a slot of a {@link MultiWaySplitPane} shows. The chosen component
 * reaches the slot through {@link CreatableObject#setComponent}, possibly later.
 */
public interface ComponentSelector
{
    /**
     * Returns false when nothing is going to be created.
     */
    boolean createComponent(CreatableObject obj);

    /**
     * Replaces the slot's component by a newly chosen one.
     */
    void editComponent(CreatableObject obj);

    /**
     * Hands comp back to the source that created it.
     */
    void removeComponent(ComponentSource src, Component comp);
}
