/*
 * Holds the inputs that DbConnectionFactory needs to open one connection. All fields are final and
 * set only by the constructors, and the Properties object is stored as given, not copied.
 */
package com.talnoro.jdbc;

import com.talnoro.utils.password.Password;

import java.util.Properties;

/**
 * What is needed to open one JDBC connection: driver class, URL, user, password and optional extra
 * driver properties.
 */
public class DbConnectionParameters
{
    private final String m_driverClass;
    private final String m_url;
    private final String m_user;
    /**
     * The password stays a Password object; the factory asks it for plain text only when
     * connecting.
     */
    private final Password m_password;
    private final Properties m_properties;

    public DbConnectionParameters(String driverClass, String url, String user, Password password)
    {
        // Delegates with null properties, so only user and password reach the driver.
        this(driverClass, url, user, password, null);
    }

    /**
     * @param properties extra driver properties, or null for none.
     */
    public DbConnectionParameters(String driverClass, String url, String user, Password password, Properties properties)
    {
        m_driverClass = driverClass;
        m_url = url;
        m_user = user;
        m_password = password;
        m_properties = properties;
    }

    public String getDriverClass()
    {
        return m_driverClass;
    }

    public String getURL()
    {
        return m_url;
    }

    public String getUser()
    {
        return m_user;
    }

    public Password getPassword()
    {
        return m_password;
    }

    /** Extra driver properties, or null. */
    public Properties getProperties()
    {
        return m_properties;
    }
}
