/*
 * Base frame that, all inside its constructor, names itself with the id, sizes itself from two
 * overridable hooks and centres itself.
 */
package com.talnoro.utils.genericGUI;

import javax.swing.JFrame;

/**
 * Application frame. The id names the window (it becomes the component name); the starting size
 * comes from getDefaultWidth/getDefaultHeight, which subclasses override.
 */
public class GHJFrame extends JFrame
{
    public GHJFrame(String id, String title)
    {
        this(id, title, null);
    }

    /**
     * The frame opens centred over the parent, or on the screen when the parent is null.
     */
    public GHJFrame(String id, String title, JFrame parent)
    {
        super(title);
        setName(id);
        setSize(getDefaultWidth(), getDefaultHeight());
        // Must run after setSize, because the position is worked out from the frame's current
        // size.
        setLocationRelativeTo(parent);
    }

    /**
     * Called from the constructor, so overrides must not use fields of the subclass.
     */
    protected int getDefaultWidth()
    {
        return 640;
    }

    protected int getDefaultHeight()
    {
        return 480;
    }
}
