/*
 * Stateless helpers used by dialogs and panels: window placement and sizing, icon lookup on the
 * classpath, table scrolling, message boxes and copy and paste key bindings. Icon loading is
 * delegated to GeneralUtils. The plug-in overload only turns a dotted id into a resource folder
 * before calling the path overload.
 */
package com.talnoro.utils.genericGUI;

import com.talnoro.utils.GeneralUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Static helpers for windows, dialogs, icons and tables.
 */
public final class GeneralGUIUtils
{
    /**
     * Clipboard operations that registerDnDBindings can bind to keys.
     */
    public enum DnDType
    {
        Copy, Paste
    }

    private GeneralGUIUtils()
    {
    }

    /**
     * Centres the window over the parent, or on the screen when the parent is null.
     */
    public static void centreOnParent(Window window, Component parent)
    {
        // The window's size must already be set, because the position is computed from it.
        window.setLocationRelativeTo(parent);
    }

    /**
     * Returns the component itself when it is a window, otherwise the window holding it (null when
     * it is not in one).
     */
    public static Window getWindowForParent(Component c)
    {
        if (c == null || c instanceof Window)
        {
            // Casting null is allowed, so a null component comes back as null.
            return (Window)c;
        }
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * Loads an icon from a classpath resource path such as "com/talnoro/x/add.png". Returns null
     * when the resource does not exist.
     */
    public static ImageIcon getIcon(String path)
    {
        return GeneralUtils.getIcon(path);
    }

    /**
     * Loads an icon of a plug-in: the file is looked up in the package named by the plug-in id, so
     * ("com.talnoro.ghviewer", "on-off.png") reads "com/talnoro/ghviewer/on-off.png". Returns null
     * when the resource does not exist.
     */
    public static ImageIcon getIcon(String pluginId, String path)
    {
        return getIcon(pluginId.replace('.', '/') + "/" + path);
    }

    public static void installCursor(Cursor cursor, Component c)
    {
        c.setCursor(cursor);
    }

    /**
     * Scrolls the table's viewport so that the row is in the middle of it, as far as the table
     * allows.
     */
    public static void scrollRowToCentre(JTable table, int row)
    {
        if (!(table.getParent() instanceof JViewport))
        {
            // Outside a viewport there is nothing to centre within, so the row is only brought
            // into view.
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
            return;
        }
        JViewport viewport = (JViewport)table.getParent();
        Rectangle cell = table.getCellRect(row, 0, true);
        Rectangle view = viewport.getViewRect();
        // Example: a cell at y 400 with height 20 in a view 200 high gives 400 + 10 - 100 = 310.
        // For row 0 the result is negative and is clamped to 0. In a table 1000 pixels high the
        // largest position allowed is 800.
        int y = cell.y + cell.height / 2 - view.height / 2;
        y = Math.max(0, Math.min(y, table.getHeight() - view.height));
        // Keeping view.x leaves the horizontal scroll position as it was.
        viewport.setViewPosition(new Point(view.x, y));
    }

    public static void showError(String message, Component parent)
    {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the exception's message, or its class name when it has none.
     */
    public static void showWarning(Exception ex, Component parent)
    {
        // With no message, the exception's toString gives its class name.
        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        JOptionPane.showMessageDialog(parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Sizes the window to the given proportions of the screen.
     */
    public static void setWindowSize(Window window, ScreenProportion width, ScreenProportion height)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a 1920 by 1080 screen with HALF for both sides gives a 960 by 540 window.
        window.setSize(width.of(screen.width), height.of(screen.height));
    }

    /**
     * Binds the platform copy/paste keys of the component to its TransferHandler's copy and paste
     * actions.
     */
    public static void registerDnDBindings(JComponent c, DnDType[] types)
    {
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        for (DnDType type : types)
        {
            Action action = type == DnDType.Copy ? TransferHandler.getCopyAction() : TransferHandler.getPasteAction();
            int key = type == DnDType.Copy ? KeyEvent.VK_C : KeyEvent.VK_V;
            // The action's name is the key in both maps, which links the keystroke to the action.
            Object name = action.getValue(Action.NAME);
            // getInputMap() returns the WHEN_FOCUSED map, so the keys work only while c has the
            // focus.
            c.getInputMap().put(KeyStroke.getKeyStroke(key, mask), name);
            c.getActionMap().put(name, action);
        }
    }
}
