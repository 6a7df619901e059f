/*
 * Reads the configuration elements registered for the dataFactories extension point and checks
 * that exactly the seven known factories are declared. Each must carry a friendly name and a
 * version and map its id to its class. The expected map is built from each factory's own PLUGIN_ID
 * and class name, so renaming one in code without changing its descriptor fails here. The second
 * test shows that an unknown point gives an empty array, never null.
 */
package com.talnoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talnoro.ghviewer.plugins.jmx.JmxDatasourceFactory;
import com.talnoro.ghviewer.plugins.logvalue.LogValueDatasourceFactory;
import com.talnoro.ghviewer.plugins.perfmon.PerfMonDatasourceFactory;
import com.talnoro.ghviewer.plugins.sysstats.SysStatDatasourceFactory;
import com.talnoro.ghviewer.plugins.test.TestDatasourceFactory;
import com.talnoro.ghviewer.plugins.testengine.TestEngineDatasourceFactory;
import com.talnoro.ghviewer.plugins.tester.GHTesterDatasourceFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.Test;

/**
 * Checks the registry built from the plug-in descriptors on the class path.
 */
public class EclipseUtilsTest
{
    @Test
    public void dataFactoriesHasOneElementPerFactory()
    {
        Map<String,String> expected = new HashMap<>();
        expected.put(TestDatasourceFactory.PLUGIN_ID, TestDatasourceFactory.class.getName());
        expected.put(JmxDatasourceFactory.PLUGIN_ID, JmxDatasourceFactory.class.getName());
        expected.put(PerfMonDatasourceFactory.PLUGIN_ID, PerfMonDatasourceFactory.class.getName());
        expected.put(SysStatDatasourceFactory.PLUGIN_ID, SysStatDatasourceFactory.class.getName());
        expected.put(LogValueDatasourceFactory.PLUGIN_ID, LogValueDatasourceFactory.class.getName());
        expected.put(TestEngineDatasourceFactory.PLUGIN_ID, TestEngineDatasourceFactory.class.getName());
        expected.put(GHTesterDatasourceFactory.PLUGIN_ID, GHTesterDatasourceFactory.class.getName());

        IConfigurationElement[] elements = EclipseUtils.getConfigurationElementsFor("com.talnoro.ghviewer.dataFactories");

        // Only the "factory" elements: other kinds (e.g. actions) may share the point.
        Map<String,String> found = new HashMap<>();
        // Counted apart from found, because a duplicate id would overwrite a map entry and hide an
        // extra element.
        int factories = 0;
        for (IConfigurationElement element : elements)
        {
            if ("factory".equals(element.getName()))
            {
                factories++;
                assertNotNull(element.getAttribute("friendlyName"));
                assertNotNull(element.getAttribute("version"));
                // uniqueIdentifier must equal the factory's PLUGIN_ID, and factoryClass its fully
                // qualified class name.
                found.put(element.getAttribute("uniqueIdentifier"), element.getAttribute("factoryClass"));
            }
        }
        assertEquals(expected.size(), factories);
        assertEquals(expected, found);
    }

    @Test
    public void unknownPointGivesEmptyArray()
    {
        IConfigurationElement[] elements = EclipseUtils.getConfigurationElementsFor("com.talnoro.ghviewer.noSuchPoint");

        // Callers can loop over the result without checking for null.
        assertNotNull(elements);
        assertEquals(0, elements.length);
    }
}
