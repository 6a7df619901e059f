package com.talnoro.ghviewer.api;

import java.util.Date;

/**
 * A factory that is responsible for creating datasource data.
 */
public interface IDatasourceDataFactory
{
    /**
     * Creates a blank IDatasourceData, including optionally setting a timestamp value.
     * @param timestamp if supplied the value will be set in the returned object.
     * @return a blank IDatasourceData
     * @throws DatasourceSchemaException thrown if the timestamp is supplied, but there is
     * no way to set the timestamp.
     */
    IDatasourceData createDatasourceData(Date timestamp) throws DatasourceSchemaException;
}
