/*
 * Creates JDBC connections without DriverManager: createConnection instantiates the named driver
 * class, merges the extra properties, user and password into one Properties object, and calls the
 * driver's connect. testConnection opens and closes one connection and turns any failure into a
 * message string. plainPassword is package-visible and is also used by
 * DbConnectionPoolParameters.equals.
 */
package com.talnoro.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens JDBC connections: loads the driver class named by the parameters and connects to the URL with
 * the user, the password and any extra driver properties.
 */
public class DbConnectionFactory
{
    /** What {@link #testConnection(DbConnectionParameters)} returns when the connection works. */
    public static final String CONNECTION_OK = "The database connection was made successfully.";

    /**
     * Opens a new connection.
     *
     * @throws SQLException if the driver class can not be loaded or the driver fails to connect.
     */
    public Connection createConnection(DbConnectionParameters params) throws SQLException
    {
        Driver driver;
        try
        {
            // A new driver instance is made on every call through its public no-argument
            // constructor, and the class is looked up with Class.forName from this class's loader.
            driver = (Driver) Class.forName(params.getDriverClass()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            // ClassCastException covers a class that loads but does not implement java.sql.Driver;
            // both cases surface as SQLException with the original as the cause.
            throw new SQLException("The database driver class could not be loaded: " + params.getDriverClass(), e);
        }

        Properties props = new Properties();
        if (params.getProperties() != null)
        {
            // Extra properties go in first, so user and password set below replace any same-named
            // entries.
            props.putAll(params.getProperties());
        }
        // With no user, no user key is set, unless the extra properties already held one.
        if (params.getUser() != null)
        {
            props.setProperty("user", params.getUser());
        }
        String password = plainPassword(params);
        if (password != null)
        {
            props.setProperty("password", password);
        }

        // By the JDBC contract a driver returns null, not an exception, for a URL it does not
        // handle; that case is turned into an exception here.
        Connection cn = driver.connect(params.getURL(), props);
        if (cn == null)
        {
            throw new SQLException("The driver " + params.getDriverClass() + " does not accept the URL " + params.getURL());
        }
        return cn;
    }

    /**
     * Opens and closes one connection.
     *
     * @return {@link #CONNECTION_OK}, or the reason the connection failed.
     */
    public String testConnection(DbConnectionParameters params)
    {
        // try-with-resources closes the connection before the success text is returned.
        try (Connection cn = createConnection(params))
        {
            return CONNECTION_OK;
        }
        catch (SQLException e)
        {
            // Some SQLExceptions carry no message, and then the exception's toString is returned
            // instead.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** The plain text of the parameters' password, or null if they have none. */
    static String plainPassword(DbConnectionParameters params)
    {
        // A missing Password object gives null, so no password key is set.
        return params.getPassword() == null ? null : params.getPassword().getPlainTextPassword();
    }
}
