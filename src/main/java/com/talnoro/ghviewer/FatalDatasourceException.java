/*
 * Checked exception for datasource failures. Its three constructors take a message, a root cause,
 * or both, and pass them straight to Exception.
 */
package com.talnoro.ghviewer;

public class FatalDatasourceException extends Exception
{
    public FatalDatasourceException(String message)
    {
        super(message);
    }

    public FatalDatasourceException(Throwable rootCause)
    {
        super(rootCause);
    }

    public FatalDatasourceException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }
}
