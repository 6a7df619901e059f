/*
 * Builds two table families for each test, with times relative to now: rvhi_mrv/rvhi_ts, and the
 * dq group tables where dqmember_mrv has a foreign key to dqgroup_mrv. It then writes a temporary
 * connection file and runs DBDataAdmin.main with a 30-day retention. A -debug run must leave every
 * row in place. A real run must drop ts rows past the cut-off and mrv rows with no recent data,
 * but keep a group row that a recent member still references. The tables are dropped both before
 * and after each test, so rows left by another run can't change the results.
 */
package com.talnoro.ghviewer.dbdataadmin;

import static org.junit.Assert.assertEquals;

import com.talnoro.ghviewer.TestDB;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DBDataAdmin on the older-schema tables rvhi_ts and rvhi_mrv (time in epoch ms), and on the dq group
 * whose child dqmember_mrv holds its parent's id in dqgroup_mrv_id as DBSchemaMgr makes it, made for
 * the run.
 */
public class DBDataAdminTest
{
    /**
     * Milliseconds in a day, matching the epoch-ms time columns. The 24L makes the product long:
     * 40 * DAY is about 3.46e9, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private File m_cfg;

    @Before
    public void setUp() throws Exception
    {
        // Dropping by prefix first clears tables that a failed earlier run may have left behind.
        TestDB.dropTables("rvhi_");
        TestDB.dropTables("dq");
        long now = System.currentTimeMillis();
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            st.execute("create table rvhi_mrv (id int not null primary key, host varchar(30) not null, time bigint not null)");
            st.execute("create table rvhi_ts (idx int not null primary key, id int not null, time bigint not null)");
            try (PreparedStatement mrv = cn.prepareStatement("insert into rvhi_mrv values (?, ?, ?)");
                 PreparedStatement ts = cn.prepareStatement("insert into rvhi_ts values (?, ?, ?)"))
            {
                // host 1 only has rows older than 30 days, host 2 one old and one new row
                X_row(mrv, 1, "old", now - 40 * DAY);
                X_row(mrv, 2, "new", now - DAY);
                // For ts rows the second column is the mrv id: rows 1 and 2 (40 and 35 days old)
                // fall before the 30-day cut-off, and row 3 (1 day old) does not.
                X_row(ts, 1, 1, now - 40 * DAY);
                X_row(ts, 2, 2, now - 35 * DAY);
                X_row(ts, 3, 2, now - DAY);
            }
            st.execute("create table dqgroup_mrv (id int not null primary key, name varchar(30) not null, time bigint not null)");
            // Because of the foreign key, a group row cannot be deleted while a member still
            // references it, so group 2 must outlive its own old rows.
            st.execute("create table dqmember_mrv (id int not null primary key, dqgroup_mrv_id int not null, time bigint not null, "
                + "foreign key (dqgroup_mrv_id) references dqgroup_mrv(id))");
            st.execute("create table dqgroup_ts (idx int not null primary key, id int not null, time bigint not null)");
            st.execute("create table dqmember_ts (idx int not null primary key, id int not null, time bigint not null)");
            // both groups only have old rows; member 1 of group 1 too, but member 2 of group 2 has a new one
            X_insert(cn, "dqgroup_mrv", 1, "old", now - 40 * DAY);
            X_insert(cn, "dqgroup_mrv", 2, "kept", now - 40 * DAY);
            X_insert(cn, "dqmember_mrv", 1, 1, now - 40 * DAY);
            X_insert(cn, "dqmember_mrv", 2, 2, now - DAY);
            X_insert(cn, "dqgroup_ts", 1, 1, now - 40 * DAY);
            X_insert(cn, "dqgroup_ts", 2, 2, now - 35 * DAY);
            X_insert(cn, "dqmember_ts", 1, 1, now - 40 * DAY);
            X_insert(cn, "dqmember_ts", 2, 2, now - DAY);
        }
        // The file is passed to the tool with -c and is deleted in tearDown.
        m_cfg = File.createTempFile("dbtidy", ".cfg");
        try (Writer w = new FileWriter(m_cfg))
        {
            // The tool connects to the same database URL as TestDB, so it works on the tables made
            // above.
            w.write("db.driver.type=com.mysql.cj.jdbc.Driver\ndb.connection.string=" + TestDB.URL + "\ndb.username=root\ndb.password=\n");
        }
    }

    @After
    public void tearDown() throws Exception
    {
        TestDB.dropTables("rvhi_");
        TestDB.dropTables("dq");
        m_cfg.delete();
    }

    @Test
    public void removesRowsOlderThanTheCutOffUnlessDebug() throws Exception
    {
        // With -debug the tool runs but removes nothing: all four tables keep every row.
        DBDataAdmin.main(new String[] {"-r", "30", "-c", m_cfg.getPath(), "-debug"});
        assertEquals("1,2,3", X_ids("select idx from rvhi_ts order by idx"));
        assertEquals("1,2", X_ids("select id from rvhi_mrv order by id"));
        assertEquals("1,2", X_ids("select idx from dqmember_ts order by idx"));
        assertEquals("1,2", X_ids("select id from dqgroup_mrv order by id"));

        DBDataAdmin.main(new String[] {"-r", "30", "-c", m_cfg.getPath()});
        // The cut-off is now minus 30 days. ts idx 1 and idx 2 are older and go, while idx 3 at
        // one day stays.
        assertEquals("3", X_ids("select idx from rvhi_ts order by idx"));
        // mrv 1 has only its 40-day-old row, so it goes; mrv 2 is one day old and stays.
        assertEquals("2", X_ids("select id from rvhi_mrv order by id"));
        // Both dqgroup_ts rows are older than the cut-off, so the table ends up empty.
        assertEquals(0, TestDB.count("select count(*) from dqgroup_ts"));
        assertEquals("2", X_ids("select idx from dqmember_ts"));
        assertEquals("2", X_ids("select id from dqmember_mrv"));
        // Group 2's own row is 40 days old, but it stays because member 2 is recent and references
        // it; group 1 has no recent member and goes.
        assertEquals("2", X_ids("select id from dqgroup_mrv"));
    }

    /**
     * Binds the three columns that every table here shares. The key goes through setObject, so the
     * same method fills both varchar names and int ids.
     */
    private static void X_row(PreparedStatement ps, int id, Object key, long time) throws Exception
    {
        ps.setInt(1, id);
        ps.setObject(2, key);
        ps.setLong(3, time);
        ps.executeUpdate();
    }

    private static void X_insert(Connection cn, String table, int id, Object key, long time) throws Exception
    {
        try (PreparedStatement ps = cn.prepareStatement("insert into " + table + " values (?, ?, ?)"))
        {
            X_row(ps, id, key, time);
        }
    }

    /**
     * Joins the first column of each row with commas, e.g. rows 1, 2, 3 give "1,2,3". The caller's
     * ORDER BY fixes the order.
     */
    private static String X_ids(String sql) throws Exception
    {
        StringBuilder ids = new StringBuilder();
        for (Object[] row : TestDB.rows(sql))
        {
            ids.append(ids.length() > 0 ? "," : "").append(((Number)row[0]).intValue());
        }
        return ids.toString();
    }
}
