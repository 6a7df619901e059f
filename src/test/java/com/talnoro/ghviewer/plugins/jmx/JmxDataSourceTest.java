/*
 * Serves this JVM's platform MBeans over RMI JMX on a free local port, then exercises the JMX
 * datasource against it in several ways. One test runs the datasource in a separate probe process,
 * one runs it under the server, and one uses the counter picker panel; malformed URLs are checked
 * as well. Both storing tests configure the same two counters, polled each second.
 * X_waitForSamples reads the stored events back from the flex_ tables, and X_checkSamples checks
 * them. Each test starts on a fresh schema, so counts by instance see only that test's events.
 */
package com.talnoro.ghviewer.plugins.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.FatalDatasourceException;
import com.talnoro.ghviewer.SwingTestUtils;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.plugins.jmx.gui.CounterSelectionPanel;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMX datasource against this test JVM, which serves its platform MBeans over remote JMX on a
 * free local port with authentication off.
 */
public class JmxDataSourceTest
{
    /**
     * Instance id passed to the probe; the probe test then requires that no event is stored under
     * any other id.
     */
    private static final long INSTANCE_ID = 4712;
    private static final String THREADING = "java.lang:type=Threading";
    private static final String MEMORY = "java.lang:type=Memory";
    /**
     * Counter text as the parser reads it: an MBean name line followed by a "::attribute" line,
     * with HeapMemoryUsage:used naming one item of a composite attribute.
     */
    private static final String COUNTERS = THREADING + "\n::ThreadCount\n" + MEMORY + "\n::HeapMemoryUsage:used\n";

    private static Registry s_registry;
    private static JMXConnectorServer s_jmxServer;
    private static String s_url;

    @BeforeClass
    public static void startJmxServer() throws Exception
    {
        int port;
        // Binding port 0 yields a free port, which is released before the registry binds it.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        s_registry = LocateRegistry.createRegistry(port);
        // This URL is both where the connector server listens and what every datasource config
        // points to; the null environment passes no authentication settings.
        s_url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
        s_jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(s_url), null,
            ManagementFactory.getPlatformMBeanServer());
        s_jmxServer.start();
    }

    @Before
    public void emptyTables() throws Exception
    {
        TestDB.freshSchema();
    }

    @AfterClass
    public static void stopJmxServer() throws Exception
    {
        s_jmxServer.stop();
        // Forcibly unexporting the registry frees its port.
        UnicastRemoteObject.unexportObject(s_registry, true);
        // Leaves an empty schema so no events from this class remain afterwards.
        TestDB.freshSchema();
    }

    @Test
    public void probeContainerStoresOneEventPerIntervalWithAValuePerAttribute() throws Exception
    {
        File dir = Files.createTempDirectory("jmxprobe").toFile();
        // Writes the probe's files with the datasource element embedded; the returned file is
        // passed to the probe.
        File xml = ServerHarness.writeProbeFiles(dir, INSTANCE_ID, JmxDatasourceFactory.PLUGIN_ID, X_element(X_config(s_url)));
        File cfg = new File(dir, "Probe.config");
        File out = new File(dir, "out.txt");
        // The probe runs as a child process; its output is collected afterwards and used as the
        // assertion message.
        Process probe = ServerHarness.startProbe(dir, "-s", "-f", xml.getPath(), "-u", ServerHarness.PROBE_CONTAINER_URL,
            "-i", cfg.getPath());
        Map<String, List<long[]>> samples;
        String output;
        try
        {
            // The process is passed so the wait ends early if the probe dies.
            samples = X_waitForSamples(INSTANCE_ID, 4, probe);
        }
        finally
        {
            // The probe is stopped and given up to ten seconds to exit before its output is read;
            // the directory is deleted last because it only deletes once empty.
            probe.destroy();
            probe.waitFor(10, TimeUnit.SECONDS);
            output = ServerHarness.childOutput(dir);
            for (File f : new File[] {xml, cfg, out, dir})
            {
                f.delete();
            }
        }
        X_checkSamples(samples, output);
        assertEquals(output, 0, TestDB.count("select count(*) from flex_event where instance <> ?", INSTANCE_ID));
    }

    /** Under the server, which passes no instance id, the data is stored under instance -1. */
    @Test
    public void serverStoresTheSamplesUnderNoInstance() throws Exception
    {
        ServerHarness.enablePlugin(JmxDatasourceFactory.PLUGIN_ID, JmxDatasourceFactory.DATASOURCE_NAME,
            "<PluginConfig><CoreConfig>" + X_element(X_config(s_url)) + "</CoreConfig></PluginConfig>");
        GHViewerServer server = ServerHarness.start(ServerHarness.writeConfig());
        Map<String, List<long[]>> samples;
        try
        {
            // With no process, only the timeout or the event count ends the wait; -1 is the
            // instance the server stores under.
            samples = X_waitForSamples(-1, 3, null);
        }
        finally
        {
            ServerHarness.shutdown(server);
        }
        // Under the server there is no child output to attach to failures.
        X_checkSamples(samples, "");
    }

    @Test
    public void mbeanPickerListsTheMBeansOfTheUrl() throws Exception
    {
        // MBeans may register or unregister while the panel builds its tree, so the listed set is
        // checked against snapshots taken before and after.
        Set<ObjectName> before = ManagementFactory.getPlatformMBeanServer().queryNames(null, null);
        CounterSelectionPanel picker = new CounterSelectionPanel(s_url);
        JTree tree = SwingTestUtils.find(picker, JTree.class);
        TreeModel model = tree.getModel();
        Set<ObjectName> listed = new HashSet<ObjectName>();
        Object root = model.getRoot();
        Object threading = null;
        // The model nests root, then domain nodes, then ObjectName nodes, then MBeanAttributeInfo
        // nodes; the loop also remembers the domain holding Threading for the selection path
        // below.
        for (int d = 0; d < model.getChildCount(root); d++)
        {
            Object domain = model.getChild(root, d);
            for (int b = 0; b < model.getChildCount(domain); b++)
            {
                ObjectName bean = (ObjectName)model.getChild(domain, b);
                listed.add(bean);
                if (bean.toString().equals(THREADING))
                {
                    threading = domain;
                }
            }
        }
        // every MBean served all along is listed, and nothing that was never served
        Set<ObjectName> after = ManagementFactory.getPlatformMBeanServer().queryNames(null, null);
        Set<ObjectName> always = new HashSet<ObjectName>(before);
        always.retainAll(after);
        // after now holds the union of both snapshots, so anything listed outside it was never
        // served.
        after.addAll(before);
        assertTrue(listed.toString(), listed.containsAll(always) && after.containsAll(listed));

        // an attribute picked below its MBean comes back as counter text
        ObjectName bean = new ObjectName(THREADING);
        MBeanAttributeInfo threadCount = null;
        // A new ObjectName equal to the listed one is passed as the parent node to reach the
        // Threading attributes.
        for (int a = 0; a < model.getChildCount(bean); a++)
        {
            MBeanAttributeInfo info = (MBeanAttributeInfo)model.getChild(bean, a);
            if (info.getName().equals("ThreadCount"))
            {
                threadCount = info;
            }
        }
        tree.setSelectionPath(new TreePath(new Object[] {root, threading, bean, threadCount}));
        assertEquals(THREADING + "\n::ThreadCount\n", picker.getSelectionAsText());

        // a refresh puts the new tree in place of the old one
        picker.selectedJmxServiceURLChanged();
        assertEquals(2, picker.getComponentCount());
    }

    @Test
    public void malformedUrlIsRefusedWithThePluginMessage() throws Exception
    {
        // Three inputs: an empty string, a scheme with nothing after it, and a host with an
        // unclosed bracket.
        for (String url : new String[] {"", "service:jmx:", "service:jmx:rmi://[localhost"})
        {
            try
            {
                // Any of these URLs must make createDatasource throw; if it returns, the test
                // fails naming the URL.
                new DatasourceFactory(null, new JmxDatasourceFactory()).createDatasource(X_config(url));
                fail("accepted: " + url);
            }
            catch (FatalDatasourceException e)
            {
                assertTrue(e.getMessage(),
                    e.getMessage().contains("The config did not contain a valid URL for connection to a JMX server"));
            }
        }
    }

    /** The datasource config as the JMX panel saves it, polling every second. */
    private static SimpleXMLConfig X_config(String url)
    {
        SimpleXMLConfig cfg = new SimpleXMLConfig(JmxDatasourceFactory.DATASOURCE_NAME);
        cfg.set("interval", "1");
        cfg.set("url", url);
        cfg.set("counters", COUNTERS);
        // PARSED_TEXT makes the counters field be read as the text in COUNTERS.
        cfg.set("type", JmxConfigType.PARSED_TEXT.name());
        cfg.set("name", JmxDatasourceFactory.DATASOURCE_NAME);
        return cfg;
    }

    /** The config's element, without the XML declaration. */
    private static String X_element(SimpleXMLConfig p_cfg)
    {
        // Strips a leading XML declaration and the whitespace after it, so the element can be
        // embedded inside PluginConfig/CoreConfig or the probe's file.
        return p_cfg.toString().replaceFirst("^<\\?xml[^>]*>\\s*", "");
    }

    /**
     * Waits until each of the two MBeans has at least the given number of events of the instance,
     * then returns the complete events (written more than a second ago) by "MBean/column/row",
     * each as {event pk, time, value count, value}.
     */
    private static Map<String, List<long[]>> X_waitForSamples(long p_instance, int p_events, Process p_probe)
        throws Exception
    {
        // The wait is capped at 40 seconds and does not fail by itself; the checks afterwards fail
        // if too few events arrived.
        long end = System.currentTimeMillis() + 40000;
        // Stops once both MBeans together have 2 * p_events + 2 events, e.g. 10 for p_events 4, or
        // sooner if the probe has exited.
        while (System.currentTimeMillis() < end && (p_probe == null || p_probe.isAlive())
            && TestDB.count("select count(*) from flex_event where instance = ?", p_instance) < 2 * p_events + 2)
        {
            Thread.sleep(300);
        }
        // Taken after the wait; only events stamped before it are read, so values still being
        // written cannot cut an event's value count short.
        long cut = System.currentTimeMillis() - 1000;
        Map<String, List<long[]>> samples = new HashMap<String, List<long[]>>();
        // Each long or double value is joined to its row, column and method; a subquery counts all
        // values of its event. Ordering by event pk keeps each list in write order.
        try (Connection cn = TestDB.connect();
            PreparedStatement ps = cn.prepareStatement("select m.data, c.data, r.data, e.pk, e.millis_1970_utc, "
                + "(select count(*) from flex_long l where l.event = e.pk) + (select count(*) from flex_double d where d.event = e.pk), "
                + "v.data from flex_event e, (select row_, event, data from flex_long union all "
                + "select row_, event, data from flex_double) v, flex_row r, flex_col c, flex_method m "
                + "where e.instance = ? and e.millis_1970_utc < ? and v.event = e.pk and r.pk = v.row_ "
                + "and c.pk = r.col and m.pk = c.method order by e.pk"))
        {
            ps.setLong(1, p_instance);
            ps.setLong(2, cut);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // The key is method/column/row data, e.g.
                    // java.lang:type=Threading/ThreadCount/ followed by the URL.
                    samples.computeIfAbsent(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3),
                        k -> new ArrayList<long[]>()).add(new long[] {rs.getLong(4), rs.getLong(5), rs.getLong(6), rs.getLong(7)});
                }
            }
        }
        return samples;
    }

    /** One event per second for each MBean, each holding the one value of its attribute. */
    private static void X_checkSamples(Map<String, List<long[]>> p_samples, String p_output)
    {
        String threads = THREADING + "/ThreadCount/" + s_url;
        String heap = MEMORY + "/HeapMemoryUsage:used/" + s_url;
        // Exactly the two counters must be present, with the URL as their row; the message shows
        // the keys found and the probe output.
        assertEquals(p_samples.keySet() + p_output, new HashSet<String>(Arrays.asList(threads, heap)), p_samples.keySet());
        for (List<long[]> events : p_samples.values())
        {
            // Each counter needs at least three events, so at least two gaps are checked.
            assertTrue(p_output, events.size() >= 3);
            for (int i = 0; i < events.size(); i++)
            {
                long[] e = events.get(i);
                // Every event holds exactly one value, and that value must be positive.
                assertEquals("values of event " + e[0], 1, e[2]);
                assertTrue(e[3] > 0);
                if (i > 0)
                {
                    long gap = e[1] - events.get(i - 1)[1];
                    // Neighbouring events must be 700 to 1300 ms apart around the one-second
                    // interval, e.g. a gap of 1000 passes and 1400 fails.
                    assertTrue("interval " + gap, gap > 700 && gap < 1300);
                }
            }
        }
    }
}
