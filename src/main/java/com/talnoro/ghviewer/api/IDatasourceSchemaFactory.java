/*
 * Creates a datasource schema seeded with one parent subsource.
 */
package com.talnoro.ghviewer.api;

public interface IDatasourceSchemaFactory
{

    public IDatasourceSchema createDatasourceSchema(String parentSubSourceId, String friendlyId, String desc)  throws DatasourceSchemaException;

}
