/*
 * Runs the rules path end to end: a GH Viewer server with the Test plug-in, a RulesServer in the
 * same JVM configured through a temp properties file, and the editor's loader applying one rule to
 * it. The listener registered with the loader queues rules-server replies in s_replies, which the
 * test polls for the restart reply before it waits on database rows. The outcome is read only from
 * the database: trigger and alert rows written when the rule trips, then the cleared status set by
 * the clear timer. start must create the parent of the agent class directory, and stop removes
 * what start made and drops the Test plug-in's tables.
 */
package com.talnoro.ghviewer.rules.server;

import static org.junit.Assert.assertEquals;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.plugins.action.alert.GHAlertAction;
import com.talnoro.ghviewer.plugins.action.alert.GHAlertActionPanel;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleAction;
import com.talnoro.ghviewer.rules.GHRuleChangeListener;
import com.talnoro.ghviewer.rules.GHRuleCondition;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.GHRuleConfigLoaderTest;
import com.talnoro.ghviewer.rules.GHRulePluginEnumerator;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules server started from its properties file (with the shipped factory configs), next to
 * the GH Viewer server running the Test plug-in. A rule saved and applied as the rules editor does
 * it restarts the rules server (answered rules_restart_successful), whose reloaded rules then trip
 * a trigger, raise its alert and clear the trigger once its MRV key has not tripped it for the
 * rule's clear time.
 */
public class RulesServerTest
{
    /**
     * Kept for stop, which shuts the server down only if start got as far as creating it.
     */
    static GHViewerServer s_server;
    static File s_lib;
    /**
     * True only if start created the lib directory, so stop deletes it only then and leaves one
     * that already existed.
     */
    static boolean s_libMade;
    /**
     * Holds at most 10 replies; add from the listener throws IllegalStateException once it is
     * full.
     */
    static final BlockingQueue<String> s_replies = new ArrayBlockingQueue<String>(10);

    @BeforeClass
    public static void start() throws Exception
    {
        s_server = ServerHarness.startWithTestPlugin();
        try (Connection cn = TestDB.connect())
        {
            // The alert group ops must exist for the alert's groupings to link to it, which the
            // first wait's join requires.
            cn.createStatement().execute("insert into rulesalertgroup (name) values ('ops')");
        }

        // AgentFactory compiles into ../lib/agentClasses, whose parent must exist
        s_lib = new File(AgentFactory.TEMP_CLASSES_DIR).getAbsoluteFile().getParentFile();
        // mkdir returns false when the directory already exists or cannot be made.
        s_libMade = s_lib.mkdir();

        File cfg = File.createTempFile("RulesServer", ".cfg");
        cfg.deleteOnExit();
        try (FileWriter w = new FileWriter(cfg))
        {
            // The same rules port as ServerHarness.writeConfig, and the test database with an
            // empty password.
            w.write("port.rules=" + ServerHarness.RULES_PORT + "\ndb.driver.type=MySQL\ndb.connection.string=" + TestDB.URL + "\n");
            w.write("db.username=" + TestDB.USER + "\ndb.password=\n");
            // The factory files are given as absolute paths resolved against the working
            // directory's config folder.
            w.write("factory.engine.file=" + new File("config/RulesEngines.xml").getAbsolutePath() + "\n");
            w.write("factory.agent.file=" + new File("config/RulesAgents.xml").getAbsolutePath() + "\n");
        }
        // The RulesServer object is not kept; stop calls uninitialise on a new ServiceAgentFactory
        // instead.
        new RulesServer(cfg.getPath());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Agents are uninitialised before the GH Viewer server shuts down and before their
        // compiled classes are deleted.
        new ServiceAgentFactory().uninitialise();
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
        }
        File classes = new File(AgentFactory.TEMP_CLASSES_DIR);
        File[] files = classes.listFiles();
        // listFiles returns null when the directory is absent, and the loop then does nothing; the
        // files go first because File.delete fails on a non-empty directory.
        for (int i = 0; files != null && i < files.length; i++)
        {
            files[i].delete();
        }
        classes.delete();
        if (s_libMade)
        {
            s_lib.delete();
        }
        TestDB.dropTables("test_");
    }

    @Test
    public void appliedRuleTripsTriggerRaisesAlertAndIsClearedAfterItsClearTime() throws Exception
    {
        // the editor: rules of the Test plug-in with the Alert action, applied to the rules server
        GHRulePluginEnumerator enumerator = GHRuleConfigLoaderTest.editorEnumerator();
        // The main sub-source is the one whose agent name is main; its uniqueId keys the rule's
        // condition.
        SubCoreDetail main = enumerator.getSubSourceIdUnique(X_mainId(enumerator)).getSubCoreDetail();

        ServerInstance si;
        try (Connection cn = TestDB.connect())
        {
            si = new ServerInstance("rulesEditor", cn);
        }
        // The editor side uses its own pool name, rulesEditor.
        GHRuleConfigLoader.initialise(TestDB.pool("rulesEditor"), si);
        GHRuleConfigLoader.registerListener(new GHRuleChangeListener()
        {
            public void onRuleChanged(String p_ruleMsg)
            {
            }

            public void onRuleServerCmd(String p_cmd)
            {
                // Every command the rules server sends back is queued for the poll below.
                s_replies.add(p_cmd);
            }
        });

        GHRule rule = new GHRule("m1rule", "m1 above 0");
        // Trips whenever counter m1 of the main sub-source is above 0; the clear conditions are
        // then generated from this trigger.
        rule.addTriggerCondition(new GHRuleCondition(main.uniqueId, "m1", ">", "0", false));
        rule.generateClearConditionsFromTrigger();
        SimpleXMLConfig alert = new SimpleXMLConfig("actionConfig");
        // The message holds placeholders for main.m1 and main.m4; the first wait matches the
        // filled-in text with the pattern 'm1 is main_%on%'.
        alert.set(GHAlertActionPanel.CONFIG_MESSAGE, "m1 is %%main.m1%% on %%main.m4%%");
        alert.set(GHAlertActionPanel.CONFIG_ALERT_LEVEL, "high");
        alert.set(GHAlertActionPanel.CONFIG_KNOWLEDGE_URL, "KB1");
        alert.set(GHAlertActionPanel.CONFIG_GROUPINGS, "'ops'");
        rule.addTriggerAction(new GHRuleAction("raise", GHAlertAction.ACTION_NAME, alert, 1, 0, 0));
        // With clear-on-last-triggered and a clear time of "2", a trigger clears once its key has
        // not tripped it for 2 s, checked below as 2000 in the time columns.
        rule.setHasClearRuleLastTriggered(true);
        rule.setClearRuleTime("2");
        GHRuleConfigLoader.storeRule(rule);
        GHRuleConfigLoader.applyChanges();

        // Waits up to 60 s; poll returns null on timeout, which fails the equality.
        assertEquals(RulesServer.CMD_RULES_RESTART_SUCCESSFUL, s_replies.poll(60, TimeUnit.SECONDS));

        // a trigger of an MRV key of the main sub-source, with its alert in group ops
        X_waitFor("select count(*) from rulesalertstatus A join rulestriggerstatus B on A.triggerid = B.triggerid "
            + "join rulesalertgrouplink C on C.alertid = A.alertid join rulesalertgroup D on D.groupid = C.groupid "
            + "where B.rulename = 'm1rule' and B.identifier like 'main_|%' and D.name = 'ops' and A.alert_level = 'high' "
            + "and A.knowledgeURL = 'KB1' and A.message like 'm1 is main_%on%'");

        // the timer clears a trigger once its key has not tripped it for the rule's 2 s
        X_waitFor("select count(*) from rulestriggerstatus where status = 'cleared' and cleareduser = 'checkClearTrigger'");
        // No trigger may clear sooner than 2000 after it last tripped; for example, lasttrigger
        // 10000 allows clearedtime from 12000 on.
        assertEquals(0, TestDB.count("select count(*) from rulestriggerstatus where clearedtime < lasttrigger + 2000"));
    }

    private static String X_mainId(GHRulePluginEnumerator p_enumerator)
    {
        // Walks the friendly names; the first detail whose agent name is main is returned.
        for (java.util.Iterator<String> it = p_enumerator.getSubCoreDetailFriendlyNames(); it.hasNext();)
        {
            SubCoreDetail detail = p_enumerator.getSubSourceIdFriendly(it.next()).getSubCoreDetail();
            if (AgentFactory.getAgentName(detail.uniqueId).equals("main"))
            {
                return detail.uniqueId;
            }
        }
        throw new AssertionError("no main sub-source");
    }

    private static void X_waitFor(String p_countSql) throws Exception
    {
        // Waits until the count query returns a positive number, naming the query in the wait's
        // description.
        TestDB.waitFor("a row for: " + p_countSql, () -> TestDB.count(p_countSql) > 0);
    }
}
