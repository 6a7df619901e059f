/*
 * Panel with a lowered bevel border whose centre holds the main block's label, which BorderLayout
 * stretches across the full width of the bar.
 */
package com.talnoro.utils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar along the bottom of a window. Its main block holds a JLabel for the status text.
 */
public class JStatusBar extends JPanel
{
    /**
     * One area of the status bar, holding one component.
     */
    public static class Block
    {
        private final Component m_component;

        public Block(Component component)
        {
            m_component = component;
        }

        public Component getComponent()
        {
            return m_component;
        }
    }

    /**
     * The label starts with a single space rather than empty text, so it keeps the height of a
     * text line before any status is set.
     */
    private final Block m_mainBlock = new Block(new JLabel(" "));

    public JStatusBar()
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        add(m_mainBlock.getComponent(), BorderLayout.CENTER);
    }

    public Block getMainBlock()
    {
        return m_mainBlock;
    }
}
