/*
 * For each plug-in registered as a datasource factory, builds the configuration panel from a
 * stored XML config keyed by the plug-in's unique identifier. The panel is shown in a frame and
 * then its state is saved. All panels are built inside one invokeAndWait, and the saved XML goes
 * into a map. The comparisons run afterwards, one per expected plug-in, with both sides put into
 * canonical form, so a failure names the plug-in key.
 */
package com.talnoro.ghviewer.client.serverconfig;

import static org.junit.Assert.assertEquals;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DatasourceConfigPanel;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.api.impl.DefaultComponentFactory;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.api.impl.DefaultTextComponentFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Each plug-in's configuration panel, opened as the plug-in manager opens it
 * (DatasourceFactory.createConfigPanel), shows a stored config and saves it back unchanged (under a
 * display).
 */
public class PluginConfigPanelsTest
{
    @Test
    public void eachPanelSavesTheConfigItRestored() throws Exception
    {
        // Insertion order keeps the assertions in the order the configs are listed.
        Map<String, String> configs = new LinkedHashMap<String, String>();
        configs.put("ghviewer.plugin.test", "<TestDatasource updatePeriod=\"700\" name=\"TestDatasource\"/>");
        configs.put("plugin.custom.SysStat", "<SysStatDatasource interval=\"5\" allProcesses=\"false\" name=\"SysStatDatasource\">"
            + "<config name=\"java\"/><config name=\"sshd\"/></SysStatDatasource>");
        configs.put("ghviewer.plugin.jmx", "<JmxDatasource interval=\"10\" url=\"service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi\""
            + " counters=\"java.lang:type=Memory/HeapMemoryUsage\" type=\"PARSED_TEXT\" name=\"JmxDatasource\"/>");
        configs.put("ghviewer.plugin.perfmon", "<PerfMonDatasource interval=\"2\" machine=\"localhost\" name=\"PerfMonDatasource\">"
            + "<counters><counter enabled=\"false\" path=\"\\Processor(_Total)\\% Processor Time\" regex=\"true\"/></counters></PerfMonDatasource>");
        configs.put("plugin.custom.LogValue", "<LogValueDatasource name=\"LogValueDatasource\"/>");
        configs.put("ghviewer.plugin.testengines", "<TestEngineDatasource textArea=\"engine1 engine2\" name=\"TestEngineDatasource\"/>");
        configs.put("ghviewer.plugin.ghtester", "<GHTesterDatasource textArea=\"tester1\" name=\"GHTesterDatasource\"/>");

        Map<String, String> saved = new LinkedHashMap<String, String>();
        SwingUtilities.invokeAndWait(() ->
        {
            JFrame owner = new JFrame("owner");
            try
            {
                for (Plugin plugin : PluginRegistry.getInstance().getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY))
                {
                    String xml = configs.get(plugin.getUniqueIdentifier());
                    // The factory instance is obtained from the plug-in through the id of its
                    // datasource-factory extension.
                    DatasourceFactory factory = (DatasourceFactory)plugin.getInstance(
                        plugin.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY).getExtensionId());
                    SimpleXMLConfig cfg = new SimpleXMLConfig();
                    cfg.setFromXMLString(xml);
                    DatasourceConfigPanel panel = factory.createConfigPanel(owner,
                        cfg, new DefaultComponentFactory(null, new DefaultTextComponentFactory()));
                    // Only the current plug-in's panel stays in the frame. Packing and showing it
                    // give it a real layout before its state is saved.
                    owner.getContentPane().removeAll();
                    owner.getContentPane().add(panel.getPanel());
                    owner.pack();
                    owner.setVisible(true);
                    // Records the panel's saved config as XML text under the plug-in's key.
                    saved.put(plugin.getUniqueIdentifier(), panel.saveState().toString());
                }
            }
            catch (Exception e)
            {
                // Runnable cannot throw checked exceptions, so any failure is wrapped and reaches
                // the test through invokeAndWait.
                throw new RuntimeException(e);
            }
            finally
            {
                owner.dispose();
            }
        });
        // The loop runs over the expected configs. A plug-in that never produced a panel has no
        // saved entry, which compares as null and fails under its key.
        for (Map.Entry<String, String> e : configs.entrySet())
        {
            assertEquals(e.getKey(), X_canonical(e.getValue()), X_canonical(saved.get(e.getKey())));
        }
    }

    /**
     * Parses the XML and writes it back through SimpleXMLConfig, so both sides are compared in the
     * same written form and layout differences drop out. A null input stays null.
     */
    private static String X_canonical(String xml) throws Exception
    {
        if (xml == null)
        {
            return null;
        }
        SimpleXMLConfig cfg = new SimpleXMLConfig();
        cfg.setFromXMLString(xml);
        return cfg.toString();
    }
}
