/*
 * Exercises GHRuleConfigLoader, whose state is static and shared by all tests; each test resets it
 * with initialise or loadRulesFromConfig before storing rules. Covered are saving and applying
 * rules to rulesconfig with generated engine XML, the notice sent to a listening server, failure
 * on unknown plug-ins, and a .gvr export and import round trip. The condition panel's subsource
 * list is also checked. setUp installs an enumerator built from the Test plug-in into the rules
 * editor by reflection and takes its first subsource. X_rule builds each rule on that subsource's
 * first counter, with an Alert action.
 */
package com.talnoro.ghviewer.rules;

import static com.talnoro.ghviewer.SwingTestUtils.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.rules.gui.GHConditionEditPanel;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;
import com.talnoro.ghviewer.plugins.action.alert.GHAlertAction;
import com.talnoro.ghviewer.plugins.action.alert.GHAlertActionPanel;
import com.talnoro.utils.GHException;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Rules as the editor keeps them: saved to rulesconfig with their engine XML, and exported to and
 * imported from a .gvr file. The plug-in enumerator holds the Test plug-in and the Alert action.
 */
public class GHRuleConfigLoaderTest
{
    /**
     * Pool that initialise and the schema manager use against the fresh schema.
     */
    private static ViewerDbConnectionPool s_pool;
    /**
     * First subsource of the enumerator; its unique id and first counter feed every rule built
     * here.
     */
    private static SubCoreDetail s_subsource;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDB.freshSchema();
        s_pool = TestDB.pool("rulesTest");

        GHRulePluginEnumerator enumerator = editorEnumerator();
        // Takes the first friendly name, so the enumerator must list at least one subsource.
        String friendly = enumerator.getSubCoreDetailFriendlyNames().next();
        s_subsource = enumerator.getSubSourceIdFriendly(friendly).getSubCoreDetail();
        assertTrue(enumerator.getActionPlugin(GHAlertAction.ACTION_NAME) instanceof GHAlertAction);
    }

    /**
     * The plug-in enumerator of the Test plug-in (enabled) and the actions, set as the rules
     * editor's: the editor sets it from the client's database profile, which a test has not got.
     */
    public static GHRulePluginEnumerator editorEnumerator() throws Exception
    {
        Map<String, Plugin> plugins = new HashMap<String, Plugin>();
        // Only the plug-in with id ghviewer.plugin.test is kept, as an enabled clone.
        for (Plugin p : PluginRegistry.getInstance().getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY))
        {
            if (p.getUniqueIdentifier().equals("ghviewer.plugin.test"))
            {
                Plugin test = (Plugin)p.clone();
                test.setEnabled(true);
                plugins.put(test.getUniqueIdentifier(), test);
            }
        }
        GHRulePluginEnumerator enumerator = new GHRulePluginEnumerator(plugins);
        // The field is static, so set is given a null target; the editor and the loader then
        // resolve plug-ins through this enumerator.
        Field f = GHRulesEditor.class.getDeclaredField("m_pluginEnumerator");
        f.setAccessible(true);
        f.set(null, enumerator);
        return enumerator;
    }

    private static GHRule X_rule(String name, String value)
    {
        GHRule rule = new GHRule(name, "counter too high");
        String counterId = s_subsource.mrv.getAllCounters().get(0).getId();
        // Triggers when the first counter is above the given value.
        rule.addTriggerCondition(new GHRuleCondition(s_subsource.uniqueId, counterId, ">", value, false));

        SimpleXMLConfig alert = new SimpleXMLConfig("actionConfig");
        alert.set(GHAlertActionPanel.CONFIG_MESSAGE, name + " is high");
        alert.set(GHAlertActionPanel.CONFIG_ALERT_LEVEL, "high");
        alert.set(GHAlertActionPanel.CONFIG_KNOWLEDGE_URL, "KB1");
        // Groupings are passed in single quotes.
        alert.set(GHAlertActionPanel.CONFIG_GROUPINGS, "'ops'");
        rule.addTriggerAction(new GHRuleAction("raise", GHAlertAction.ACTION_NAME, alert, 1, 0, 0));
        return rule;
    }

    private static Map<String, String> X_definedRules()
    {
        // Maps each rule name to its saved XML text, so two rule sets compare by content and name.
        Map<String, String> rules = new TreeMap<String, String>();
        for (Iterator it = GHRuleConfigLoader.getDefinedRules().iterator(); it.hasNext();)
        {
            GHRule rule = (GHRule)it.next();
            rules.put(rule.getName(), rule.saveState().toString());
        }
        return rules;
    }

    @Test
    public void testApplySavesRuleAndEngineXmlAndAsksForRestart() throws Exception
    {
        // A loopback listener on a free port plays the server that the loader notifies after
        // applying.
        try (ServerSocket rulesServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
        {
            ServerInstance si;
            try (Connection cn = TestDB.connect())
            {
                // A running_instance row carrying the listener's port lets ServerInstance find the
                // server; it is deleted again once the instance is built, so only this object
                // knows of it.
                cn.createStatement().execute("delete from running_instance");
                PreparedStatement ps = cn.prepareStatement("insert into running_instance values ('127.0.0.1', ?, 'test', 1, 2, ?)");
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, rulesServer.getLocalPort());
                ps.executeUpdate();
                si = new ServerInstance("rulesTest", cn);
                cn.createStatement().execute("delete from running_instance");
            }
            GHRuleConfigLoader.initialise(s_pool, si);
            // an empty rulesconfig holds no old rules to upgrade
            assertEquals(GHRuleConfigLoader.VERSION_2, GHRuleConfigLoader.getVersion());
            // accept blocks until the loader's connection arrives; a connection made before this
            // point waits in the backlog.
            try (Socket editor = rulesServer.accept())
            {
                GHRule rule = X_rule("HighCounter", "50");
                String saved = rule.saveState().toString();
                GHRuleConfigLoader.storeRule(rule);
                // Storing a rule marks an upload as pending.
                assertTrue(GHRuleConfigLoader.isUploadRequired());

                GHRuleConfigLoader.applyChanges();

                InputStream in = editor.getInputStream();
                // The buffer holds exactly the bytes of the expected command.
                byte[] cmd = new byte["rules_changed_restart_server\n".length()];
                // read may return fewer bytes than asked, so it loops until the whole command has
                // arrived.
                for (int n = 0; n < cmd.length;)
                {
                    n += in.read(cmd, n, cmd.length - n);
                }
                assertEquals("rules_changed_restart_server\n", new String(cmd, "US-ASCII"));

                String engine;
                try (Connection cn = TestDB.connect();
                    ResultSet rs = cn.createStatement().executeQuery("select gui, engine from rulesconfig"))
                {
                    // Applying must have written a rulesconfig row; column 2 holds the engine XML.
                    assertTrue(rs.next());
                    engine = rs.getString(2);
                }

                // An empty config clears the loaded rules, so the rule compared next can only have
                // come from the database.
                GHRuleConfigLoader.loadRulesFromConfig(new SimpleXMLConfig());
                GHRuleConfigLoader.loadRulesFromDatabase();
                assertEquals(saved, GHRuleConfigLoader.getRule("HighCounter").saveState().toString());

                Element trigger = null;
                NodeList rules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(engine))).getElementsByTagName("rule");
                for (int i = 0; i < rules.getLength(); i++)
                {
                    if (((Element)rules.item(i)).getAttribute("name").equals("HighCounter"))
                    {
                        trigger = (Element)rules.item(i);
                    }
                }
                String condition = trigger.getElementsByTagName("java:condition").item(0).getTextContent();
                assertEquals(rule.getTriggerConditions().get(0).getConditionCode(), condition);
                // The condition calls checkCounter with the counter id, the operator and the
                // value, each quoted.
                assertTrue(condition, condition.contains(".checkCounter( \"" + s_subsource.mrv.getAllCounters().get(0).getId() + "\",\">\",\"50\" )"));
                String consequence = trigger.getElementsByTagName("java:consequence").item(0).getTextContent();
                // The consequence creates the alert through GHAlertAction and carries the message
                // set in X_rule.
                assertTrue(consequence, consequence.contains(GHAlertAction.class.getName() + ".createAlert( triggerDetails,"));
                assertTrue(consequence, consequence.contains("HighCounter is high"));
            }
        }
    }

    @Test
    public void testApplyWithoutAServerInstanceSavesAndReloads() throws Exception
    {
        // With no server instance, applying saves and reloads without notifying anyone and clears
        // the pending upload.
        GHRuleConfigLoader.initialise(s_pool, null);
        GHRuleConfigLoader.storeRule(X_rule("NoServer", "5"));
        GHRuleConfigLoader.applyChanges();
        assertFalse(GHRuleConfigLoader.isUploadRequired());
        assertNotNull(GHRuleConfigLoader.getRule("NoServer"));
    }

    @Test
    public void testApplyOfARuleWhosePluginIsGoneFailsNamingIt() throws Exception
    {
        GHRuleConfigLoader.initialise(s_pool, null);
        GHRule action = X_rule("NoActionPlugin", "5");
        // A second action names a plug-in that the enumerator does not hold.
        action.addTriggerAction(new GHRuleAction("page", "missing.action", new SimpleXMLConfig("actionConfig"), 1, 0, 0));
        GHRule condition = X_rule("NoConditionPlugin", "5");
        // A second condition names a subsource that the enumerator does not hold.
        condition.addTriggerCondition(new GHRuleCondition("missing.subsource", "c1", ">", "1", false));
        String[] missing = {"missing.action", "missing.subsource"};
        GHRule[] rules = {action, condition};
        for (int i = 0; i < rules.length; i++)
        {
            // Each broken rule is stored alone, and removed in finally so that neither the next
            // iteration nor other tests meet it.
            GHRuleConfigLoader.storeRule(rules[i]);
            try
            {
                GHRuleConfigLoader.applyChanges();
                fail(missing[i]);
            }
            catch (GHException e)
            {
                // The message must name the missing plug-in or subsource.
                assertTrue(e.getMessage(), e.getMessage().contains(missing[i]));
            }
            finally
            {
                GHRuleConfigLoader.removeRule(rules[i].getName());
            }
        }
    }

    @Test
    public void testClearConditionOffersTheSubsourcesOfTheTriggerConditions() throws Exception
    {
        // the counters listed come from the statements the client's profile prepares
        DBSchemaMgr.createInstance(s_pool).updateSQLStmts(s_subsource.datasource, false);
        // conditions name their subsource by unique id, the source list by friendly name
        HashSet<String> trigger = new HashSet<String>(Collections.singleton(s_subsource.uniqueId));
        // Given a set of trigger subsources, the panel's first combo box offers only those, under
        // their friendly names.
        JComboBox sources = find(new GHConditionEditPanel(null, false, trigger), JComboBox.class);
        assertEquals(1, sources.getItemCount());
        assertEquals(s_subsource.friendlyName, sources.getItemAt(0));
        // With no set, the panel offers more than one source.
        assertTrue(find(new GHConditionEditPanel(null, false, null), JComboBox.class).getItemCount() > 1);
    }

    @Test
    public void testImportOfExportedGvrGivesTheSameRules() throws Exception
    {
        SimpleXMLConfig none = new SimpleXMLConfig();
        // Clears the rules left by other tests so that only the two stored here are exported.
        GHRuleConfigLoader.loadRulesFromConfig(none);
        GHRuleConfigLoader.storeRule(X_rule("First", "10"));
        GHRule second = X_rule("Second", "20");
        // The disabled flag must survive the round trip too.
        second.setIsDisabled(true);
        GHRuleConfigLoader.storeRule(second);
        Map<String, String> exported = X_definedRules();

        File gvr = File.createTempFile("rules", ".gvr");
        try
        {
            // Exports to a temporary file, clears the rules, then imports the file again.
            GHRuleConfigLoader.saveRulesToFile(gvr.getPath());
            GHRuleConfigLoader.loadRulesFromConfig(none);
            assertEquals(0, GHRuleConfigLoader.getDefinedRules().size());

            GHRuleConfigLoader.loadRulesFromFile(gvr.getPath());
            assertEquals(exported, X_definedRules());
            // Imported rules are pending upload, like rules stored by hand.
            assertTrue(GHRuleConfigLoader.isUploadRequired());
        }
        finally
        {
            gvr.delete();
        }
    }
}
