/*
 * Tests DBSchemaMgr.isAdminUser against a real MariaDB user. The root pool must report admin. A
 * temporary user with only select, insert, update and delete must not. The user is created through
 * a direct connection, used through its own pool, and dropped in finally, whatever the assertions
 * did.
 */
package com.talnoro.ghviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/**
 * The admin flag: set for a user who may create the plug-in data tables, clear for one who may only
 * read and write rows.
 */
public class DBSchemaMgrAdminTest
{
    private static final String READER = "ghv_reader";

    @Test
    public void adminFlagFollowsTheRightToCreateTables() throws Exception
    {
        ViewerDbConnectionPool rootPool = TestDB.pool("adminCheckRoot");
        assertTrue(DBSchemaMgr.createInstance(rootPool).isAdminUser());

        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            // Dropping first lets a user left by an interrupted earlier run not block the create
            // below.
            st.execute("drop user if exists '" + READER + "'@'%'");
            st.execute("create user '" + READER + "'@'%' identified by 'reader'");
            // Row rights only, with no create or alter, so the schema manager should see this user
            // as unable to create tables.
            st.execute("grant select, insert, update, delete on " + TestDB.NAME + ".* to '" + READER + "'@'%'");
        }
        try
        {
            Password pw = new Password();
            pw.setPassword("reader");
            DbConnectionPoolParameters params = new DbConnectionPoolParameters(DriverTemplate.MY_SQL.getDriverClass(), TestDB.URL, READER, pw, "2");
            ViewerDbConnectionPool readerPool = new ViewerDbConnectionPool(params, new DbConnectionFactory(), "adminCheckReader");
            assertFalse(DBSchemaMgr.createInstance(readerPool).isAdminUser());
            // removeInstance takes the same name given to the pool, so the manager built for this
            // pool is released before the pool closes.
            DBSchemaMgr.removeInstance("adminCheckReader");
            readerPool.close();
        }
        finally
        {
            // Runs even if an assertion failed, so the root instance, its pool and the reader user
            // never outlive the test.
            DBSchemaMgr.removeInstance("adminCheckRoot");
            rootPool.close();
            try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
            {
                st.execute("drop user if exists '" + READER + "'@'%'");
            }
        }
    }
}
