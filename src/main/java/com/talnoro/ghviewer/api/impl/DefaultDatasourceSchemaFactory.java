/*
 * Produces DefaultDatasourceSchema instances, each starting with the given parent subsource and
 * its time counter.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;

public class DefaultDatasourceSchemaFactory implements IDatasourceSchemaFactory
{

    public IDatasourceSchema createDatasourceSchema(String parentSubSourceId, String friendlyId, String desc) throws DatasourceSchemaException
    {
        // Exceptions thrown by the constructor, such as for a null friendly name, pass straight to
        // the caller.
        return new DefaultDatasourceSchema(parentSubSourceId, friendlyId, desc);
    }

}
