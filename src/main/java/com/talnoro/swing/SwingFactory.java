/*
 * Sizing helper that changes one dimension of a component's preferred size.
 */
package com.talnoro.swing;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Small helpers for sizing Swing components.
 */
public final class SwingFactory
{
    private SwingFactory()
    {
    }

    /**
     * Sets the preferred height of the component, keeping its preferred width.
     */
    public static void setPreferredHeight(JComponent comp, double height)
    {
        Dimension size = comp.getPreferredSize();
        // The cast truncates, so 20.9 becomes 20; the width is whatever getPreferredSize reported
        // at the time of the call.
        comp.setPreferredSize(new Dimension(size.width, (int) height));
    }
}
