/*
 * Runs GHProbeContainer's main in a child process through ServerHarness and checks what it does.
 * One test checks the rows a stand-alone run writes; the other checks the usage text and exit code
 * when the container URL is missing. The first test writes probe.xml and Probe.config into a temp
 * directory, starts the child, and polls the database until rows appear, the child ends, or 40 s
 * pass. It always kills the child and drops the Test plug-in's tables. X_count checks that a table
 * exists first, so polling a table the probe has not created yet gives 0 instead of an SQL error.
 */
package com.talnoro.ghviewer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.nls.GHMessages;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The probe container started from its main in a child JVM, as a user would, since its usage and
 * shutdown end the process.
 */
public class GHProbeContainerTest
{
    /**
     * Written as the id of probe.xml; every row the run stores must carry it in execution_id.
     */
    private static final long INSTANCE_ID = 4711;

    @Test
    public void standAloneRunStoresRowsWithTheInstanceId() throws Exception
    {
        TestDB.freshSchema();
        TestDB.dropTables("test_");
        File dir = Files.createTempDirectory("probe").toFile();
        File xml = ServerHarness.writeProbeFiles(dir, INSTANCE_ID, "ghviewer.plugin.test",
            "<TestDatasource name=\"TestDatasource\"/>");
        Process probe = ServerHarness.startProbe(dir, "-s", "-f", xml.getPath(), "-u", ServerHarness.PROBE_CONTAINER_URL,
            "-i", new File(dir, "Probe.config").getPath());
        try
        {
            long end = System.currentTimeMillis() + 40000;
            // The loop ends on the first main row, on the child's exit, or after 40 s; the asserts
            // after it include the child's output when they fail.
            while (X_count("test_main_ts", "") == 0 && probe.isAlive() && System.currentTimeMillis() < end)
            {
                Thread.sleep(500);
            }
            for (String table : new String[] {"test_main_ts", "test_first_ts", "test_second_ts"})
            {
                assertTrue(table + " has rows, output:\n" + ServerHarness.childOutput(dir), X_count(table, "") > 0);
                // Rows with a null execution_id count as rows of other instances, so the expected
                // count is 0.
                assertEquals(table + " rows of other instances", 0,
                    X_count(table, " where execution_id is null or execution_id <> " + INSTANCE_ID));
            }
        }
        finally
        {
            probe.destroy();
            // destroy only asks the child to end; waiting up to 10 s lets it exit before its
            // tables are dropped.
            probe.waitFor(10, TimeUnit.SECONDS);
            TestDB.dropTables("test_");
        }
    }

    @Test
    public void missingContainerUrlPrintsTheUsage() throws Exception
    {
        File dir = Files.createTempDirectory("probe").toFile();
        // With no -u URL given, the container must print its usage and exit with 1 within 30 s.
        Process probe = ServerHarness.startProbe(dir, "-s", "-f", "probe.xml");
        assertTrue(probe.waitFor(30, TimeUnit.SECONDS));
        String out = ServerHarness.childOutput(dir);
        assertEquals(out, 1, probe.exitValue());
        assertTrue(out, out.contains(GHMessages.GHProbeContainer_reqUrlInsDef));
        assertTrue(out, out.contains("Usage: Probe [-help] [-c <"));
    }

    private static long X_count(String p_table, String p_where) throws Exception
    {
        // getTables, with the table name as the pattern, tells whether the table exists yet; a
        // missing table returns 0 rather than failing the select.
        try (Connection cn = TestDB.connect(); ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, p_table, null))
        {
            if (!rs.next())
            {
                return 0;
            }
        }
        return TestDB.count("select count(*) from " + p_table + p_where);
    }
}
