/*
 * Extends connection parameters with a pool name and a maximum kept as text, as read from a Config
 * profile or given by callers. getResolvedMaxConnections turns that text into a usable number,
 * falling back to 2. Equality covers every field, with the password compared as plain text, and
 * the hash uses a subset of those fields.
 */
package com.talnoro.jdbc;

import com.talnoro.config.Config;
import com.talnoro.utils.password.InvalidPasswordException;
import com.talnoro.utils.password.Password;
import com.talnoro.utils.password.UnknownAlgorithmException;

import java.util.Objects;
import java.util.Properties;

/**
 * Connection parameters plus the pool's name and its maximum number of connections.
 */
public class DbConnectionPoolParameters extends DbConnectionParameters
{
    /** Used when the maximum is missing, not a number or below 1. */
    public static final int DEFAULT_MAX_CONNECTIONS = 2;

    /**
     * Kept as the unparsed text; it is only checked when it is resolved.
     */
    private String m_maxConnections;
    private String m_poolName;

    public DbConnectionPoolParameters(String driverClass, String url, String user, Password password, String maxConnections)
    {
        this(driverClass, url, user, password, null, maxConnections);
    }

    /**
     * @param properties extra driver properties, or null for none.
     */
    public DbConnectionPoolParameters(String driverClass, String url, String user, Password password,
                                      Properties properties, String maxConnections)
    {
        super(driverClass, url, user, password, properties);
        m_maxConnections = maxConnections;
    }

    /**
     * Reads a database profile: attributes databaseId, maxConnections, driver, url, user and password,
     * the password being encrypted.
     */
    public DbConnectionPoolParameters(Config cfg) throws InvalidPasswordException, UnknownAlgorithmException
    {
        this(cfg.getString("driver"), cfg.getString("url"), cfg.getString("user"),
             X_readPassword(cfg.getString("password")), cfg.getString("maxConnections"));
        // Only this constructor sets the pool name; with the others it stays null until
        // setPoolName.
        m_poolName = cfg.getString("databaseId");
    }

    private static Password X_readPassword(String encrypted) throws InvalidPasswordException, UnknownAlgorithmException
    {
        // A missing password attribute gives a Password built with no arguments rather than null;
        // any other value is taken as encrypted text.
        return encrypted == null ? new Password() : new Password(encrypted);
    }

    public String getMaxConnections()
    {
        return m_maxConnections;
    }

    public void setMaxConnections(String maxConnections)
    {
        m_maxConnections = maxConnections;
    }

    /**
     * @return the maximum as a number, or {@link #DEFAULT_MAX_CONNECTIONS} when it is unset, not a number
     *         or below 1.
     */
    public int getResolvedMaxConnections()
    {
        if (m_maxConnections != null)
        {
            try
            {
                // Surrounding spaces are ignored: " 5 " gives 5, "0" and "-3" give 2, and "abc"
                // gives 2 through the catch below.
                int max = Integer.parseInt(m_maxConnections.trim());
                if (max >= 1)
                {
                    return max;
                }
            }
            catch (NumberFormatException e)
            {
                // falls back to the default
            }
        }
        return DEFAULT_MAX_CONNECTIONS;
    }

    public String getPoolName()
    {
        return m_poolName;
    }

    public void setPoolName(String poolName)
    {
        m_poolName = poolName;
    }

    /**
     * Equal when pool name, maximum, driver, URL, user, password and properties are all equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DbConnectionPoolParameters))
        {
            return false;
        }
        DbConnectionPoolParameters p = (DbConnectionPoolParameters) o;
        // Passwords are compared by their plain text, so two Password objects with the same text
        // count as equal. Properties compare by their entries.
        return Objects.equals(m_poolName, p.m_poolName)
            && Objects.equals(m_maxConnections, p.m_maxConnections)
            && Objects.equals(getDriverClass(), p.getDriverClass())
            && Objects.equals(getURL(), p.getURL())
            && Objects.equals(getUser(), p.getUser())
            && Objects.equals(DbConnectionFactory.plainPassword(this), DbConnectionFactory.plainPassword(p))
            && Objects.equals(getProperties(), p.getProperties());
    }

    @Override
    public int hashCode()
    {
        // Only fields that equals also compares feed the hash, so equal objects hash alike.
        // setPoolName changes the hash, so the pool name must not change while the object is a key
        // in a hash-based collection.
        return Objects.hash(m_poolName, getDriverClass(), getURL(), getUser());
    }
}
