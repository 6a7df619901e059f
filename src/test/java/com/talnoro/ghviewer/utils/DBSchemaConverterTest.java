/*
 * Runs the schema converter end to end on two tables whose time column is a DATE, then checks that
 * the column holds epoch milliseconds as a BIGINT. The tables are built through TestDB, and a
 * throwaway config file points the converter at TestDB.URL. The converter's main is called with
 * -c, and afterwards the column metadata and the single row of each table are read back. tearDown
 * drops every rvhi_ table and deletes the config file, so a failed run leaves nothing for the next
 * one.
 */
package com.talnoro.ghviewer.utils;

import static org.junit.Assert.assertEquals;

import com.talnoro.ghviewer.TestDB;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Test;

/**
 * DBSchemaConverter on the older-schema tables rvhi_ts and rvhi_mrv (time a DATE), made for the run.
 */
public class DBSchemaConverterTest
{
    /**
     * Null until the test creates it, so tearDown only deletes a file that exists.
     */
    private File m_cfg;

    @After
    public void tearDown() throws Exception
    {
        TestDB.dropTables("rvhi_");
        if (m_cfg != null)
        {
            m_cfg.delete();
        }
    }

    @Test
    public void turnsADateColumnIntoEpochMilliseconds() throws Exception
    {
        // The tables are also dropped here and not only in tearDown, so tables left by an aborted
        // run cannot make the create statements below fail.
        TestDB.dropTables("rvhi_");
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            st.execute("create table rvhi_mrv (id int not null, host varchar(30) not null, time date not null, msgs int)");
            st.execute("create table rvhi_ts (idx int not null, id int not null, time date not null, msgs int)");
            st.execute("insert into rvhi_mrv values (1, 'hostA', '2020-01-02', 5)");
            st.execute("insert into rvhi_ts values (7, 1, '2020-01-02', 3)");
        }
        m_cfg = File.createTempFile("tzfix", ".cfg");
        try (Writer w = new FileWriter(m_cfg))
        {
            // Each setting is a key=value line ending in a newline, aimed at the same database
            // that TestDB connects to.
            w.write("db.driver.type=com.mysql.cj.jdbc.Driver\ndb.connection.string=" + TestDB.URL + "\ndb.username=root\ndb.password=\n");
        }

        DBSchemaConverter.main(new String[] {"-c", m_cfg.getPath()});

        // midnight local time in epoch ms, plus the converter's time zone offset
        long expected = LocalDate.of(2020, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            + DBSchemaConverter.TZ_OFFSET;
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            for (String table : new String[] {"rvhi_ts", "rvhi_mrv"})
            {
                // Looks up the column named time, by exact table name, in TestDB.NAME; only the
                // first match is read.
                try (ResultSet rs = cn.getMetaData().getColumns(TestDB.NAME, null, table, "time"))
                {
                    rs.next();
                    // The table name is the assertion message, so a failure says which of the two
                    // tables was not converted.
                    assertEquals(table, Types.BIGINT, rs.getInt("DATA_TYPE"));
                }
                try (ResultSet rs = st.executeQuery("select time, msgs from " + table))
                {
                    rs.next();
                    // The expected value follows the machine's default zone. With the zone at UTC,
                    // for example, 2020-01-02 midnight is 1577923200000 ms, and TZ_OFFSET is added
                    // to that.
                    assertEquals(table, expected, rs.getLong(1));
                    // msgs must come through the column rebuild unchanged: 3 for rvhi_ts and 5 for
                    // rvhi_mrv, as inserted above.
                    assertEquals(table, table.endsWith("_ts") ? 3 : 5, rs.getInt(2));
                }
            }
        }
    }
}
