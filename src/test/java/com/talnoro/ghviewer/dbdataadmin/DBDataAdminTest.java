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
 * DBDataAdmin on the older-schema tables rvhi_ts and rvhi_mrv (time in epoch ms), made for the run.
 */
public class DBDataAdminTest
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    private File m_cfg;

    @Before
    public void setUp() throws Exception
    {
        TestDB.dropTables("rvhi_");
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
                X_row(ts, 1, 1, now - 40 * DAY);
                X_row(ts, 2, 2, now - 35 * DAY);
                X_row(ts, 3, 2, now - DAY);
            }
        }
        m_cfg = File.createTempFile("dbtidy", ".cfg");
        try (Writer w = new FileWriter(m_cfg))
        {
            w.write("db.driver.type=com.mysql.cj.jdbc.Driver\ndb.connection.string=" + TestDB.URL + "\ndb.username=root\ndb.password=\n");
        }
    }

    @After
    public void tearDown() throws Exception
    {
        TestDB.dropTables("rvhi_");
        m_cfg.delete();
    }

    @Test
    public void removesRowsOlderThanTheCutOffUnlessDebug() throws Exception
    {
        DBDataAdmin.main(new String[] {"-r", "30", "-c", m_cfg.getPath(), "-debug"});
        assertEquals("1,2,3", X_ids("select idx from rvhi_ts order by idx"));
        assertEquals("1,2", X_ids("select id from rvhi_mrv order by id"));

        DBDataAdmin.main(new String[] {"-r", "30", "-c", m_cfg.getPath()});
        assertEquals("3", X_ids("select idx from rvhi_ts order by idx"));
        assertEquals("2", X_ids("select id from rvhi_mrv order by id"));
    }

    private static void X_row(PreparedStatement ps, int id, Object key, long time) throws Exception
    {
        ps.setInt(1, id);
        ps.setObject(2, key);
        ps.setLong(3, time);
        ps.executeUpdate();
    }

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
