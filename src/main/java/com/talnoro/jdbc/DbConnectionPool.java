/*
 * Lends out connections, keeping all pool state under the pool's own monitor: the idle stack, the
 * release times, the map of open connections with the number of initialisers run on each, and the
 * count of connections being opened. Slow driver work (opening, the validity check, initialisers
 * and closing) runs outside that monitor. getConnection reserves a place or takes an idle
 * connection inside it, then does the slow work after leaving it. Initialisers have their own lock
 * and counter: pool-level setup runs once per initialiser, connection-level setup once per
 * initialiser and connection. Waiting borrowers are woken by release, removal, a failed open and
 * close.
 */
package com.talnoro.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pool of up to {@link DbConnectionPoolParameters#getResolvedMaxConnections()} connections, opened by
 * a {@link DbConnectionFactory} when needed. A borrower waits up to {@link #WAIT_TIMEOUT_MS} for a
 * connection and gets null if none came free. Released connections are kept as they are, so a
 * transaction left open stays open for the next borrower.
 */
public class DbConnectionPool implements IDbConnectionPool
{
    /**
     * Failures to close, openings and exhausted waits are logged here, at FINE, FINE and WARNING.
     */
    private static final Logger LOG = Logger.getLogger("com.talnoro.jdbc.pool");

    /** How long getConnection waits for a busy connection to come back. */
    public static final long WAIT_TIMEOUT_MS = 10000;

    /** An idle connection older than this is checked before it is handed out again. */
    private static final long IDLE_CHECK_MS = 60000;

    private final DbConnectionPoolParameters m_params;
    private final DbConnectionFactory m_factory;
    private final String m_name;
    private final boolean m_autoCommit;
    private final int m_maxConnections;

    /** Idle connections, most recently released first. */
    private final Deque<Connection> m_idle = new ArrayDeque<Connection>();

    /** Time each idle connection was released. */
    private final Map<Connection, Long> m_releaseTimes = new IdentityHashMap<Connection, Long>();

    /** Every open connection, with the number of initialisers already run on it. */
    private final Map<Connection, Integer> m_connections = new IdentityHashMap<Connection, Integer>();

    /** Connections being opened right now; they count towards the maximum. */
    private int m_opening;

    private final List<DbConnectionPoolInit> m_initialisers = new ArrayList<DbConnectionPoolInit>();

    /** Number of initialisers whose initialiseDbPool has run. Guarded by m_initialisers. */
    private int m_poolInitialised;

    private String m_databaseProductName;
    private boolean m_closed;

    public DbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory)
    {
        this(params, factory, params.getPoolName());
    }

    public DbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory, String name)
    {
        this(params, factory, name, true);
    }

    /**
     * @param autoCommit the auto-commit mode every connection of the pool is opened with.
     */
    public DbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory, String name, boolean autoCommit)
    {
        m_params = params;
        m_factory = factory;
        m_name = name;
        m_autoCommit = autoCommit;
        m_maxConnections = params.getResolvedMaxConnections();
    }

    /**
     * Borrows an idle connection, or opens one while the pool is below its maximum, or else waits for
     * one to be released. Initialisers not yet run on the connection run before it is returned.
     *
     * @return the connection, or null if every connection stayed busy for {@link #WAIT_TIMEOUT_MS}.
     * @throws SQLException if the pool is closed, the driver can not be loaded or a connection can not
     *         be opened or initialised.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        // The deadline is fixed once, so retries after dead connections share the same 10 seconds
        // with any waiting.
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while (true)
        {
            Connection cn = null;
            boolean open = false;
            long releasedAt = 0;
            synchronized (this)
            {
                // The loop ends holding either an idle connection or a reserved place to open one.
                while (cn == null && !open)
                {
                    if (m_closed)
                    {
                        throw new SQLException("The connection pool " + m_name + " is closed");
                    }
                    if (!m_idle.isEmpty())
                    {
                        cn = m_idle.pop();
                        // An idle connection always has a release time, because release stores
                        // both together; removing it keeps the two collections in step.
                        releasedAt = m_releaseTimes.remove(cn);
                    }
                    else if (m_connections.size() + m_opening < m_maxConnections)
                    {
                        m_opening++;
                        open = true;
                    }
                    else
                    {
                        long wait = deadline - System.currentTimeMillis();
                        if (wait <= 0)
                        {
                            LOG.log(Level.WARNING, "All " + m_maxConnections + " connections of pool " + m_name + " are busy");
                            // Running out of time gives null rather than an exception, so callers
                            // must check the result.
                            return null;
                        }
                        // wait releases the monitor; after waking, the loop checks closed, idle
                        // and capacity again, which also covers spurious wakeups.
                        X_wait(wait);
                    }
                }
            }

            if (open)
            {
                // The reservation made above is cleared inside X_open, whether the open succeeds
                // or fails.
                cn = X_open();
            }
            else if (System.currentTimeMillis() - releasedAt > IDLE_CHECK_MS && !cn.isValid(5))
            {
                removeDeadConnection(cn);
                // The dead connection's place is free again, so the next pass may take another
                // idle connection or open a new one.
                continue;
            }

            try
            {
                X_initialise(cn);
            }
            catch (SQLException e)
            {
                // On failure the connection goes back to idle with the count of initialisers that
                // did succeed, so the next borrower resumes from the one that failed.
                releaseConnection(cn);
                throw e;
            }
            return cn;
        }
    }

    private void X_wait(long ms) throws SQLException
    {
        try
        {
            wait(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt status is restored before the exception is thrown, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for a connection of pool " + m_name, e);
        }
    }

    /**
     * Opens a connection for which a place was reserved in m_opening.
     */
    private Connection X_open() throws SQLException
    {
        Connection cn = null;
        try
        {
            cn = m_factory.createConnection(m_params);
            // A failure here closes the new connection below, so it never enters the pool.
            cn.setAutoCommit(m_autoCommit);
        }
        catch (SQLException e)
        {
            if (cn != null)
            {
                X_close(cn);
            }
            synchronized (this)
            {
                m_opening--;
                // Freeing the reservation wakes waiters, since one of them may now open a
                // connection itself.
                notifyAll();
            }
            throw e;
        }
        synchronized (this)
        {
            m_opening--;
            // A close that happened during the open is honoured here: the new connection is closed
            // and never registered.
            if (m_closed)
            {
                X_close(cn);
                throw new SQLException("The connection pool " + m_name + " is closed");
            }
            // Zero initialisers have run on a new connection, so X_initialise runs all of them on
            // it.
            m_connections.put(cn, 0);
            LOG.log(Level.FINE, "Opened connection " + m_connections.size() + " of pool " + m_name);
        }
        return cn;
    }

    /**
     * Runs on a borrowed connection the pool initialisers that have not run for the pool yet, then the
     * connection initialisers that have not run on this connection yet.
     */
    private void X_initialise(Connection cn) throws SQLException
    {
        List<DbConnectionPoolInit> inits;
        synchronized (m_initialisers)
        {
            // Working on a copy lets a concurrent addConnectionInitialiser wait for the lock
            // without changing the list during this pass.
            inits = new ArrayList<DbConnectionPoolInit>(m_initialisers);
            // Pool-level setup runs while holding the lock, so each initialiser's initialiseDbPool
            // runs once even with several concurrent borrowers. If one throws, the counter stays
            // where it was and it runs again with the next borrowed connection. With 3
            // initialisers and a count of 2, only the third runs.
            for (; m_poolInitialised < inits.size(); m_poolInitialised++)
            {
                inits.get(m_poolInitialised).initialiseDbPool(cn);
            }
        }

        int done;
        synchronized (this)
        {
            done = m_connections.get(cn);
        }
        // Connection-level setup runs outside both locks, starting after the last one recorded for
        // this connection; with a count of 1 and 3 initialisers, indexes 1 and 2 run.
        for (int i = done; i < inits.size(); i++)
        {
            inits.get(i).initialiseDbConnection(cn);
            synchronized (this)
            {
                // Progress is recorded after each initialiser, so a failure partway keeps the ones
                // already done from running twice.
                m_connections.put(cn, i + 1);
            }
        }
    }

    /**
     * Puts the connection back as it is: no commit, rollback or close. Once the pool is closed the
     * connection is closed instead.
     */
    @Override
    public synchronized void releaseConnection(Connection connection)
    {
        // Connections the pool does not hold, including dead or already closed ones, are ignored,
        // and so is a second release of an idle connection, so none is stacked twice.
        if (!m_connections.containsKey(connection) || m_idle.contains(connection))
        {
            return;
        }
        if (m_closed)
        {
            m_connections.remove(connection);
            X_close(connection);
            return;
        }
        // Pushing to the front makes the pool hand out the most recently released connection
        // first, so rarely needed ones grow idle and are checked before reuse.
        m_idle.push(connection);
        m_releaseTimes.put(connection, System.currentTimeMillis());
        // Wakes every waiting borrower; those that lose the race for the connection go back to
        // waiting.
        notifyAll();
    }

    /**
     * Closes the connection and frees its place in the pool.
     */
    @Override
    public void removeDeadConnection(Connection connection)
    {
        // Removing the connection frees its place towards the maximum, so waiters are woken to
        // open a new one.
        synchronized (this)
        {
            m_connections.remove(connection);
            m_idle.remove(connection);
            m_releaseTimes.remove(connection);
            notifyAll();
        }
        // Closing happens outside the monitor, so a slow close never blocks other borrowers.
        X_close(connection);
    }

    @Override
    public void addConnectionInitialiser(DbConnectionPoolInit init)
    {
        synchronized (m_initialisers)
        {
            // Added initialisers apply to connections handed out from now on, including
            // connections already open, on their next borrowing.
            m_initialisers.add(init);
        }
    }

    /**
     * Closes the idle connections now and the borrowed ones when they are released.
     */
    @Override
    public void close()
    {
        List<Connection> idle;
        synchronized (this)
        {
            // Setting the flag first makes every later getConnection throw and every later release
            // close its connection.
            m_closed = true;
            idle = new ArrayList<Connection>(m_idle);
            m_idle.clear();
            m_releaseTimes.clear();
            for (Connection cn : idle)
            {
                // Borrowed connections stay registered, so releaseConnection still recognises them
                // and closes them.
                m_connections.remove(cn);
            }
            notifyAll();
        }
        for (Connection cn : idle)
        {
            // Idle connections are closed after the monitor is left.
            X_close(cn);
        }
    }

    private static void X_close(Connection cn)
    {
        try
        {
            cn.close();
        }
        catch (SQLException e)
        {
            // Close failures are logged and swallowed, so callers of removal, release and pool
            // close never see them.
            LOG.log(Level.FINE, "Failed to close a pooled connection", e);
        }
    }

    @Override
    public DbConnectionPoolParameters getParameters()
    {
        return m_params;
    }

    @Override
    public DbConnectionFactory getConnectionFactory()
    {
        return m_factory;
    }

    @Override
    public String getDatabaseId()
    {
        // The database id is the pool name given at construction.
        return m_name;
    }

    @Override
    public void setDatabaseProductName(String dbType)
    {
        m_databaseProductName = dbType;
    }

    @Override
    public String getDatabaseProductName()
    {
        return m_databaseProductName;
    }
}
