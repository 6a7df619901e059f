/*
 * Drives MultiWaySplitPane through its saved XML form and through its slot menus. LabelSource acts
 * as a component source: it builds JLabels from the text attribute of a slot's object state and
 * records each creation. That record lets the test see which slots asked for components and with
 * what state. The first test restores a nested layout and saves it back for comparison. The second
 * lays a pane out in a frame on the event thread, splits slots through the popup menu and checks
 * the resulting sizes.
 */
package com.talnoro.multiwaysplitpane;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static com.talnoro.ghviewer.SwingTestUtils.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Save and restore of a pane's layout and components (run under a display, e.g. xvfb-run -a).
 */
public class MultiWaySplitPaneTest
{
    /**
     * Makes labels; a label's text is its object state.
     */
    private static class LabelSource implements ComponentSource
    {
        /**
         * One "type:text" entry per createObject call, in call order; the restore test compares it
         * with the expected list.
         */
        final List<String> m_created = new ArrayList<String>();

        public String getType()
        {
            return "Labels";
        }

        public String getName()
        {
            // Slots name their source by this string, as in source="Src1" in the saved XML.
            return "Src1";
        }

        public Collection getCreatedList()
        {
            return m_created;
        }

        public Component createObject(String type, Config cfg)
        {
            // A slot without ObjectState arrives with a null cfg, hence the "plain" default; the
            // restore test expects "Label:plain" for such a slot.
            String text = (cfg == null) ? "plain" : cfg.getString("text");
            m_created.add(type + ":" + text);
            return new JLabel(text);
        }

        public boolean saveObjectState(String type, Object comp, Config cfg)
        {
            String text = ((JLabel)comp).getText();
            // Returning false for the default text writes no ObjectState, so a slot restored
            // without one is saved without one and the XML round trip stays equal.
            if (text.equals("plain"))
            {
                return false;
            }
            cfg.setString("text", text);
            return true;
        }

        public void returnObject(String type, Object comp)
        {
        }

        public void saveState(Config cfg)
        {
        }
    }

    @Test
    public void restoredPaneSavesTheSameLayoutAndAsksSourcesByName() throws Exception
    {
        // Holds two nested splits: a horizontal one at 0.3 whose right side is a vertical split at
        // 0.75, holding one empty slot and one filled slot.
        SimpleXMLConfig saved = new SimpleXMLConfig();
        saved.setFromXMLString(
            "<MultiWaySplitPane>"
            + "<Split dividerLocation=\"0.3\" orientation=\"horizontal\">"
            + "<Slot source=\"Src1\" type=\"Label\"><ObjectState text=\"hello\"/></Slot>"
            + "<Split dividerLocation=\"0.75\" orientation=\"vertical\">"
            + "<Slot/>"
            + "<Slot source=\"Src1\" type=\"Label\"/>"
            + "</Split></Split></MultiWaySplitPane>");

        LabelSource src = new LabelSource();
        ObjectFactoryMgr mgr = new ObjectFactoryMgr(null);
        mgr.addComponentSource(src);

        // 1 equals JSplitPane.HORIZONTAL_SPLIT, passed where the other test gives an orientation.
        MultiWaySplitPane pane = new MultiWaySplitPane(mgr, 1, false);
        pane.restoreState(saved);

        // each filled slot got its component from the named source, with the state it saved
        List<String> expected = new ArrayList<String>();
        expected.add("Label:hello");
        expected.add("Label:plain");
        // The empty slot asks for nothing, so there are only two creations, in document order.
        assertEquals(expected, src.m_created);

        // saving names the node and writes what was read, so an unchanged workspace compares equal
        Config again = new SimpleXMLConfig();
        pane.saveState(again);
        assertEquals("MultiWaySplitPane", again.getName());
        // Compared as strings, so attribute order and number text such as 0.3 must come back
        // exactly as they were read.
        assertEquals(saved.toString(), again.toString());
    }

    @Test
    public void splittingASlotInsideASplitLeavesEverySlotItsShare() throws Exception
    {
        SimpleXMLConfig chart = new SimpleXMLConfig();
        chart.setFromXMLString("<MultiWaySplitPane><Slot source=\"Src1\" type=\"Label\"/></MultiWaySplitPane>");
        ObjectFactoryMgr mgr = new ObjectFactoryMgr(null);
        mgr.addComponentSource(new LabelSource());
        MultiWaySplitPane pane = new MultiWaySplitPane(mgr, JSplitPane.VERTICAL_SPLIT, false);
        pane.restoreState(chart);
        JFrame frame = new JFrame();
        try
        {
            // Adding, showing and clicking all happen on the event thread, and invokeAndWait makes
            // the assertions below wait until every split is done.
            SwingUtilities.invokeAndWait(() ->
            {
                frame.add(pane);
                frame.setSize(300, 600);
                frame.setVisible(true);
                // the chart's slot, the new bottom slot, then the lower of its two
                for (int i = 0; i < 3; i++)
                {
                    X_splitLowestSlot(frame);
                }
            });
            // Three splits starting from one slot leave four slots, with two children in each
            // split.
            List<JSplitPane> splits = findAll(pane, JSplitPane.class);
            assertEquals(3, splits.size());
            // The delta of 1 allows one pixel of rounding when an odd height is halved.
            for (JSplitPane sp : splits)
            {
                // each split still halves its height
                assertEquals(sp.getLeftComponent().getHeight(), sp.getRightComponent().getHeight(), 1);
            }
            // The first label found must still have a real height, so the repeated splits did not
            // squeeze the original slot to nothing.
            assertTrue(find(pane, JLabel.class).getHeight() > 0);
        }
        finally
        {
            // Disposed on the event thread too, and even when an assertion has failed.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Lays the frame out, then chooses "Split Top/Bottom" in the menu of the lowest slot.
     */
    private static void X_splitLowestSlot(JFrame frame)
    {
        // Laying out first makes the screen positions compared below current.
        frame.validate();
        AbstractButton lowest = null;
        for (AbstractButton b : findAll(frame.getContentPane(), AbstractButton.class))
        {
            // Buttons with this text open a slot menu; among them the lowest on screen has the
            // largest y, and getLocationOnScreen only works while the frame is showing.
            if (b.getText().equals("\u25BE") && (lowest == null || b.getLocationOnScreen().y > lowest.getLocationOnScreen().y))
            {
                lowest = b;
            }
        }
        // Opens the popup menu, which becomes the first element of the selection path read on the
        // next line.
        lowest.doClick();
        button((JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0], "Split Top/Bottom").doClick();
        // Clearing the path closes the menu, so the next call starts with no menu open.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        // Lays out again so the new split has real sizes before the next search or the height
        // checks.
        frame.validate();
    }
}
