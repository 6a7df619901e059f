/*
 * Checked exception for data that does not fit the schema, such as an unknown subsource name.
 */
package com.talnoro.ghviewer.api;

public class DatasourceSchemaException extends Exception
{
    public DatasourceSchemaException(String p_message)
    {
        super(p_message);
    }

    public DatasourceSchemaException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }
}
