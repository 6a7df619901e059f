/*
 * Holds the shared descriptor for environment tags and the icon it carries. TagDescriptor only
 * wraps an Icon. X_LetterIcon draws a letter on a filled rounded square each time it is painted,
 * so no image resource is loaded.
 */
package com.talnoro.tags;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Shared descriptions of tag kinds.
 */
public final class TagConstants
{
    /** Describes environment tags; its icon marks tags the user supplies a value for. */
    public static final TagDescriptor ENVIRONMENT_TAG_DESCRIPTOR =
        new TagDescriptor(new X_LetterIcon('E', new Color(0x2e, 0x7d, 0x32)));

    private TagConstants()
    {
    }

    /**
     * How a kind of tag is shown.
     */
    public static final class TagDescriptor
    {
        private final Icon m_icon;

        /**
         * The constructor is package-private, so descriptors can only be created within this
         * package.
         */
        TagDescriptor(Icon icon)
        {
            m_icon = icon;
        }

        public Icon getIcon()
        {
            return m_icon;
        }
    }

    /**
     * A 16x16 icon: a letter in a rounded, coloured box. Painted, so it needs no image file.
     */
    private static final class X_LetterIcon implements Icon
    {
        private static final int SIZE = 16;
        private final char m_letter;
        private final Color m_color;

        X_LetterIcon(char letter, Color color)
        {
            m_letter = letter;
            m_color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Painting on a copy of the Graphics keeps the antialiasing hint, colour and font from
            // leaking back to the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(m_color);
            g2.fillRoundRect(x, y, SIZE - 1, SIZE - 1, 5, 5);
            g2.setColor(Color.WHITE);
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            String s = String.valueOf(m_letter);
            int w = g2.getFontMetrics().stringWidth(s);
            // The letter is centred horizontally from its measured width, so a width of 7 gives x
            // + 4, and its baseline sits 12 pixels below the icon's top.
            g2.drawString(s, x + (SIZE - w) / 2, y + 12);
            g2.dispose();
        }

        @Override
        public int getIconWidth()
        {
            return SIZE;
        }

        @Override
        public int getIconHeight()
        {
            return SIZE;
        }
    }
}
