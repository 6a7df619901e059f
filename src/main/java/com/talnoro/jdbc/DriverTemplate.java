/*
 * Describes a database kind the connection dialog can offer: a display type, the JDBC driver class
 * to load and a sample URL to start editing from. Instances are immutable; two are built in as
 * constants and newInstance makes others from any three strings.
 */
package com.talnoro.jdbc;

/**
 * A kind of database the application knows how to reach: a type name, its JDBC driver class and a
 * sample URL to start from.
 */
public class DriverTemplate
{
    /** MySQL, through MySQL Connector/J; it also serves MariaDB. */
    public static final DriverTemplate MY_SQL =
        new DriverTemplate("MySQL", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost:3306/ghviewer");

    /** Oracle, through the Oracle thin driver. */
    public static final DriverTemplate ORACLE =
        new DriverTemplate("Oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@localhost:1521:ORCL");

    private final String m_dbType;
    private final String m_driverClass;
    private final String m_url;

    private DriverTemplate(String dbType, String driverClass, String url)
    {
        m_dbType = dbType;
        m_driverClass = driverClass;
        m_url = url;
    }

    /**
     * @return the built-in templates.
     */
    public static DriverTemplate[] getTemplates()
    {
        // A new array on each call, so a caller can change it without touching the constants.
        return new DriverTemplate[] { MY_SQL, ORACLE };
    }

    /**
     * A template for a driver class that has no built-in template.
     */
    public static DriverTemplate newInstance(String dbType, String driverClass, String url)
    {
        return new DriverTemplate(dbType, driverClass, url);
    }

    public String getDBType()
    {
        return m_dbType;
    }

    public String getDriverClass()
    {
        return m_driverClass;
    }

    /** The sample URL. */
    public String getURL()
    {
        return m_url;
    }

    /**
     * Also the text shown in a combo box, e.g. type "X" with class "a.B" shows "X (a.B)".
     */
    @Override
    public String toString()
    {
        return m_dbType + " (" + m_driverClass + ")";
    }
}
