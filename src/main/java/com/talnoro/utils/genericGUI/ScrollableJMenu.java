/*
 * Rebuilds the popup's contents on every change. X_layout clears the popup and re-adds either all
 * items or a window of them starting at m_first, between the two ArrowItem instances. m_items is
 * the only list X_layout reads, so the popup's children always mirror it. Scrolling by wheel or by
 * arrow timer only moves m_first and lays the popup out again; opening the popup resets it to the
 * top.
 */
package com.talnoro.utils.genericGUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Menu whose items scroll when there are more than fit on the screen. Only a window of the items
 * is shown, between an up and a down arrow; resting the mouse on an arrow or turning the wheel
 * scrolls the window. Items must be added with add(JMenuItem).
 */
public class ScrollableJMenu extends JMenu
{
    private final List<JMenuItem> m_items = new ArrayList<>();
    private final ArrowItem m_up = new ArrowItem(-1);
    private final ArrowItem m_down = new ArrowItem(1);
    /**
     * Index in m_items of the first item shown; X_layout clamps it before using it.
     */
    private int m_first;

    public ScrollableJMenu(String text)
    {
        super(text);
        getPopupMenu().addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Every opening starts again from the first item.
                m_first = 0;
                X_layout();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        // One wheel notch scrolls by one item, and the sign of the rotation gives the direction.
        getPopupMenu().addMouseWheelListener(e -> X_scroll(e.getWheelRotation()));
    }

    @Override
    public JMenuItem add(JMenuItem item)
    {
        m_items.add(item);
        X_layout();
        return item;
    }

    private void X_scroll(int delta)
    {
        m_first += delta;
        X_layout();
    }

    /**
     * Puts the current window of items into the popup, or all items when they fit.
     */
    private void X_layout()
    {
        JPopupMenu popup = getPopupMenu();
        popup.removeAll();
        if (m_items.isEmpty())
        {
            return;
        }
        // The first item's height is taken as the height of every item.
        int itemHeight = m_items.get(0).getPreferredSize().height;
        // Example: a 1080 pixel screen and 20 pixel items give 1080 / 20 - 4 = 50 visible items.
        // At least one is always kept.
        int visible = Math.max(1, Toolkit.getDefaultToolkit().getScreenSize().height / itemHeight - 4);
        if (m_items.size() <= visible)
        {
            m_items.forEach(popup::add);
        }
        else
        {
            // Clamping makes scrolling too far harmless: with 60 items and 50 visible, m_first
            // stays between 0 and 10.
            m_first = Math.max(0, Math.min(m_first, m_items.size() - visible));
            popup.add(m_up);
            m_items.subList(m_first, m_first + visible).forEach(popup::add);
            popup.add(m_down);
            // Example: with 60 items, 50 visible and m_first at 10, the up arrow is enabled and
            // the down arrow disabled.
            m_up.setEnabled(m_first > 0);
            m_down.setEnabled(m_first + visible < m_items.size());
        }
        if (popup.isVisible())
        {
            // Packing an open popup resizes it to its new contents; a closed popup is sized when
            // it is shown.
            popup.pack();
        }
        popup.repaint();
    }

    /**
     * An arrow item that scrolls while the mouse rests on it.
     */
    private final class ArrowItem extends JMenuItem implements Icon
    {
        private final int m_direction;
        private final Timer m_timer;

        ArrowItem(int direction)
        {
            m_direction = direction;
            // At either end the arrow is disabled, and scrolling stops.
            m_timer = new Timer(100, e ->
            {
                if (isEnabled())
                {
                    X_scroll(m_direction);
                }
                else
                {
                    ((Timer)e.getSource()).stop();
                }
            });
            setIcon(this);
            setHorizontalAlignment(SwingConstants.CENTER);
            getModel().addChangeListener(e ->
            {
                // The item is armed while it is highlighted, so the timer runs only for that time,
                // and only while scrolling is still possible.
                if (getModel().isArmed() && isEnabled())
                {
                    m_timer.start();
                }
                else
                {
                    m_timer.stop();
                }
            });
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // A disabled arrow is painted in a darker shade of the background.
            g.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
            // For up (direction -1) the tip is on the top edge and the base on the bottom edge;
            // for down the two are swapped, giving a 9 by 5 triangle.
            int tip = m_direction < 0 ? y : y + getIconHeight();
            int base = m_direction < 0 ? y + getIconHeight() : y;
            g.fillPolygon(new int[] { x, x + getIconWidth() / 2, x + getIconWidth() }, new int[] { base, tip, base }, 3);
        }

        @Override
        public int getIconWidth()
        {
            return 9;
        }

        @Override
        public int getIconHeight()
        {
            return 5;
        }
    }
}
