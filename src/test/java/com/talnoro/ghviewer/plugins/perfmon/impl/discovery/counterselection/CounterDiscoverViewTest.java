/*
 * Drives the add-counter panel as a user would. Setting a machine fills the object box and the
 * first object's counters. Picking an object refills the counter and instance lists, and selecting
 * one of each yields a path. That path is then checked to open through PerfmonInterface. Switching
 * to an unknown machine must empty the box and the list. Components are located by type, in
 * component-tree order.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import static com.talnoro.ghviewer.SwingTestUtils.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.api.impl.DefaultComponentFactory;
import com.talnoro.ghviewer.api.impl.DefaultTextComponentFactory;
import com.talnoro.ghviewer.plugins.perfmon.PerfmonInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.Test;

/**
 * The add-counter panel over the PerfmonInterface stand-in (stubs/native, found through
 * java.library.path): machine, then objects, then counters and instances.
 */
public class CounterDiscoverViewTest
{
    @Test
    public void listsTheObjectsAndCountersOfTheMachine() throws Exception
    {
        CounterDiscoverView view = new CounterDiscoverView(null, new DefaultComponentFactory(null, new DefaultTextComponentFactory()));
        view.setDefaultMachine("localhost");

        // The first combo box holds the objects; lists index 0 is counters and index 1 is
        // instances, in the order findAll returns them.
        JComboBox<?> objects = findAll(view, JComboBox.class).get(0);
        assertEquals(Arrays.asList("Memory", "Processor", "System"), items(objects));
        List<JList> lists = findAll(view, JList.class);
        // Before any pick, the first object, Memory, is selected, so its counters fill the list.
        assertEquals(Arrays.asList("Available Bytes", "Available MBytes", "Committed Bytes"), items(lists.get(0)));

        objects.setSelectedItem("Processor");
        assertTrue(items(lists.get(0)).contains("% Processor Time"));
        assertTrue(items(lists.get(1)).contains("_Total"));
        // The false argument only turns off scrolling to the selected value.
        lists.get(0).setSelectedValue("% Processor Time", false);
        lists.get(1).setSelectedValue("_Total", false);
        // The path takes the form \Object(instance)\Counter, built from the current object,
        // instance and counter selections.
        String path = view.getCounterElement().getPath();
        assertEquals("\\Processor(_Total)\\% Processor Time", path);
        PerfmonInterface pi = new PerfmonInterface();
        assertTrue("the chosen path opens", pi.openCounter(path));
        // The counter is closed again so the opened handle is not left behind.
        pi.closeCounter(path);

        // An unknown machine leaves no objects, and therefore no counters.
        view.setDefaultMachine("nohost");
        assertEquals(0, objects.getItemCount());
        assertEquals(0, lists.get(0).getModel().getSize());
    }

    /**
     * Copies the box's items into a list so assertEquals can compare them with an expected list.
     */
    private static List<Object> items(JComboBox<?> box)
    {
        List<Object> ret = new ArrayList<Object>();
        for (int i = 0; i < box.getItemCount(); i++)
        {
            ret.add(box.getItemAt(i));
        }
        return ret;
    }

    /**
     * The same copy for a JList, read through its model rather than its current selection.
     */
    private static List<Object> items(JList<?> list)
    {
        List<Object> ret = new ArrayList<Object>();
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
            ret.add(list.getModel().getElementAt(i));
        }
        return ret;
    }
}
