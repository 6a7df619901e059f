/*
 * Holds one SQL query string, empty until set, which callers store and read back unchanged.
 */
package com.talnoro.ghviewer.client.alerts.filter;

public class AlertTableFilter
{
    private String m_sqlQuery = "";

    public AlertTableFilter()
    {

    }


    public String getSQLQuery()
    {
        return m_sqlQuery;
    }

    public void setSQLQuery( String p_sqlQuery )
    {
        m_sqlQuery = p_sqlQuery;
    }

}
