/*
 * Builds a white header strip for a dialog: a bold title label above a plain subtitle label, each
 * filled in through setTitle and setSubtitle. BannerBuilder holds the two strings until build,
 * which creates a new panel each time it is called.
 */
package com.talnoro.utils.genericGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * White strip shown at the top of a dialog: a bold title over a subtitle.
 */
public class BannerPanel extends JPanel
{
    private final JLabel m_title = new JLabel();
    private final JLabel m_subtitle = new JLabel();

    public BannerPanel()
    {
        // The 4 pixel vertical gap separates the title from the subtitle.
        super(new BorderLayout(0, 4));
        setBackground(Color.WHITE);
        // A one pixel grey line along the bottom edge divides the banner from the content below,
        // and the 8 and 10 pixel padding keeps the text off the edges.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                                                     BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        // Deriving from the label's own font keeps its family and size and changes only the style.
        m_title.setFont(m_title.getFont().deriveFont(Font.BOLD));
        m_subtitle.setFont(m_subtitle.getFont().deriveFont(Font.PLAIN));
        add(m_title, BorderLayout.NORTH);
        add(m_subtitle, BorderLayout.CENTER);
    }

    public void setTitle(String title)
    {
        m_title.setText(title);
    }

    public void setSubtitle(String subtitle)
    {
        m_subtitle.setText(subtitle);
    }

    /**
     * Collects a title and text, then builds the banner.
     */
    public static class BannerBuilder
    {
        /**
         * A field that is never set stays null and reaches the label as null text.
         */
        private String m_title;
        private String m_text;

        public BannerBuilder title(String title)
        {
            m_title = title;
            return this;
        }

        public BannerBuilder text(String text)
        {
            m_text = text;
            return this;
        }

        public Component build()
        {
            BannerPanel banner = new BannerPanel();
            banner.setTitle(m_title);
            banner.setSubtitle(m_text);
            return banner;
        }
    }
}
