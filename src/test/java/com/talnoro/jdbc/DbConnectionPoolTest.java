/*
 * Exercises DbConnectionPool against a live database at URL. It covers the cap on connections
 * handed out, that a released connection comes back as the same object with its transaction still
 * open, and when added initialisers run. params builds the parameters that every test in this
 * package shares: user root, an empty password, and the maximum given as a string. Each test keeps
 * its pool in m_pool, so tearDown closes it whatever the outcome.
 */
package com.talnoro.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talnoro.utils.password.Password;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DbConnectionPoolTest
{
    /**
     * Package-visible so the factory and table-utils tests reuse the same database.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    private DbConnectionPool m_pool;

    /**
     * max is passed through as text; the callers give "1" or "2".
     */
    static DbConnectionPoolParameters params(String url, String max)
    {
        Password pw = new Password();
        pw.setPassword("");
        return new DbConnectionPoolParameters(DriverTemplate.MY_SQL.getDriverClass(), url, "root", pw, max);
    }

    @After
    public void tearDown()
    {
        if (m_pool != null)
        {
            m_pool.close();
        }
    }

    @Test
    public void handsOutUpToTheMaximumThenNull() throws Exception
    {
        m_pool = new DbConnectionPool(params(URL, "2"), new DbConnectionFactory(), "limit");
        Connection a = m_pool.getConnection();
        Connection b = m_pool.getConnection();
        assertNotNull(a);
        assertNotNull(b);
        assertNotSame(a, b);

        long start = System.currentTimeMillis();
        // With both connections out, a third request waits WAIT_TIMEOUT_MS and then yields null
        // instead of a new connection; the elapsed-time check proves it really waited.
        assertNull(m_pool.getConnection());
        assertFalse(System.currentTimeMillis() - start < DbConnectionPool.WAIT_TIMEOUT_MS);

        m_pool.releaseConnection(b);
        // A released connection is the one handed out next, not a fresh one.
        assertSame(b, m_pool.getConnection());
    }

    @Test
    public void releaseKeepsAnOpenTransaction() throws Exception
    {
        // other sits outside the pool; it creates the table and shows what has been committed.
        try (Connection other = new DbConnectionFactory().createConnection(params(URL, "1"));
             Statement ddl = other.createStatement())
        {
            // InnoDB is named because the checks below depend on rollback working.
            ddl.execute("create table h3_pool_tx (v int) engine=InnoDB");
            try
            {
                // The trailing false gives pooled connections auto-commit off, as the next
                // assertion confirms.
                m_pool = new DbConnectionPool(params(URL, "1"), new DbConnectionFactory(), "tx", false);
                Connection cn = m_pool.getConnection();
                assertFalse(cn.getAutoCommit());
                try (Statement st = cn.createStatement())
                {
                    st.executeUpdate("insert into h3_pool_tx values (7)");
                }
                m_pool.releaseConnection(cn);

                Connection again = m_pool.getConnection();
                assertSame(cn, again);
                // The pooled connection still sees its uncommitted row while other sees none, so
                // releasing it neither committed nor rolled back.
                assertEquals(1, X_count(again));
                assertEquals(0, X_count(other));
                // Rolling back by hand removes the row, which shows the transaction stayed open
                // across the release.
                again.rollback();
                assertEquals(0, X_count(again));
                m_pool.releaseConnection(again);
            }
            finally
            {
                // the pooled connection's transaction holds a lock on the table until it is closed
                if (m_pool != null)
                {
                    m_pool.close();
                }
                ddl.execute("drop table h3_pool_tx");
            }
        }
    }

    @Test
    public void initialisersRunOncePerPoolAndOncePerConnection() throws Exception
    {
        final List<String> calls = new ArrayList<String>();
        m_pool = new DbConnectionPool(params(URL, "2"), new DbConnectionFactory(), "init");
        Connection early = m_pool.getConnection();
        m_pool.releaseConnection(early);

        // Added after early was already pooled. The recorded calls show the pool initialiser runs
        // first, then the connection initialiser for early on its next handout, then for b.
        m_pool.addConnectionInitialiser(new DbConnectionPoolInit()
        {
            public void initialiseDbConnection(Connection cn) throws SQLException
            {
                calls.add("connection " + System.identityHashCode(cn));
            }

            public void initialiseDbPool(Connection cn) throws SQLException
            {
                calls.add("pool");
            }
        });

        Connection a = m_pool.getConnection();
        Connection b = m_pool.getConnection();
        m_pool.releaseConnection(a);
        m_pool.releaseConnection(b);
        // A third handout reuses a pooled connection and records no call, so each connection is
        // initialised once and not on every handout.
        m_pool.releaseConnection(m_pool.getConnection());

        assertSame(early, a);
        // identityHashCode tells a and b apart in the recorded strings without keeping the
        // connections themselves.
        assertEquals(3, calls.size());
        assertEquals("pool", calls.get(0));
        assertEquals("connection " + System.identityHashCode(a), calls.get(1));
        assertEquals("connection " + System.identityHashCode(b), calls.get(2));
    }

    /**
     * Counts the rows of h3_pool_tx as cn sees them, which includes cn's own uncommitted inserts.
     */
    private static int X_count(Connection cn) throws SQLException
    {
        try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from h3_pool_tx"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }
}
