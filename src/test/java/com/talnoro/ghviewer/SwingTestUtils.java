/*
 * Static helpers that let tests walk a component tree by type or button text, and poll until a
 * window appears. find and button are built on findAll's depth-first list, so "first" means first
 * in that pre-order. Failures are thrown as AssertionError so they fail the test with a message.
 */
package com.talnoro.ghviewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Test helper: finds the components and the windows of a Swing user interface.
 */
public class SwingTestUtils
{
    /** The first component of the type below the root (depth first), or null. */
    public static <T> T find(Container root, Class<T> type)
    {
        // The whole subtree is collected even when only the first match is used.
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** All components of the type below the root, depth first. */
    public static <T> List<T> findAll(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // getComponents gives direct children only; the recursion below reaches deeper levels.
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
            {
                // A match is added before its own descendants, which makes the order pre-order.
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                found.addAll(findAll((Container)c, type));
            }
        }
        return found;
    }

    /** The first button with the text below the root. */
    public static AbstractButton button(Container root, String text)
    {
        for (AbstractButton b : findAll(root, AbstractButton.class))
        {
            if (text.equals(b.getText()))
            {
                return b;
            }
        }
        // A missing button is a test failure, never a null the caller must check.
        throw new AssertionError("No button " + text);
    }

    /** Waits up to 20 s for a showing window of the type. */
    public static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException
    {
        return waitForWindow(type, null);
    }

    /** Waits up to 20 s for a showing window of the type with the dialog title (null: any). */
    public static <T extends Window> T waitForWindow(Class<T> type, String title) throws InterruptedException
    {
        // 200 polls of 100 ms give the 20-second limit.
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                // When a title is given the window is cast to Dialog, so the type must then be a
                // Dialog subtype or the cast throws.
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Dialog)w).getTitle())))
                {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + (title == null ? "" : " " + title) + " shown");
    }
}
