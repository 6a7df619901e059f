/*
 * Starts a client, puts a plain JTree in a frame, and attaches a TreeMouseHandler to it. Synthetic
 * right-button presses, releases and clicks are then dispatched on the event thread. The test
 * checks that the handler's popup opens on either way a platform can flag the popup trigger.
 */
package com.talnoro.ghviewer.client.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.client.GHViewerClient;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Object Browser tree's popup, on a started client (run under a display).
 */
public class TreeMouseHandlerTest
{
    @Test
    public void popupShowsWhenThePressOrTheReleaseIsTheTrigger() throws Exception
    {
        GHViewerClient.main(new String[0]);
        SwingUtilities.invokeAndWait(() ->
        {
            JTree tree = new JTree();
            JFrame frame = new JFrame();
            frame.add(tree);
            frame.pack();
            frame.setVisible(true);
            JPopupMenu popup = new TreeMouseHandler(tree, "db", null).getPopupMenu();
            try
            {
                // X11: the press is the trigger; the release and click after it leave the popup as it is
                for (int row = 1; row <= 2; row++)
                {
                    X_mouse(tree, MouseEvent.MOUSE_PRESSED, row, row == 1);
                    X_mouse(tree, MouseEvent.MOUSE_RELEASED, row, row == 2);
                    X_mouse(tree, MouseEvent.MOUSE_CLICKED, row, false);
                    assertTrue(popup.isVisible());
                    assertTrue(popup.getComponent(0).isEnabled());
                    assertEquals(tree.getPathForRow(row), tree.getSelectionPath());
                    // The popup is hidden before the next row, so the next visibility check cannot
                    // pass on the earlier opening.
                    popup.setVisible(false);
                }
            }
            finally
            {
                frame.dispose();
            }
        });
    }

    /** A right-button event on the row, as the platform sends it. */
    private static void X_mouse(JTree tree, int id, int row, boolean trigger)
    {
        // Aims at the centre of the row's bounds, which exist only because the frame was packed
        // and shown. The default JTree has rows 1 and 2.
        Rectangle r = tree.getRowBounds(row);
        tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
            r.x + r.width / 2, r.y + r.height / 2, 1, trigger, MouseEvent.BUTTON3));
    }
}
