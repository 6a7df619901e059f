/*
 * Checked exception for datasource startup and shutdown failures, carrying a message, a cause, or
 * both.
 */
package com.talnoro.ghviewer.api;

public class DatasourceException extends Exception
{
    public DatasourceException(String p_message)
    {
        super(p_message);
    }

    public DatasourceException(Throwable p_cause)
    {
        super(p_cause);
    }

    public DatasourceException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }
}
