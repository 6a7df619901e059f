/*
 * Builds datasource data objects for one parent source. The source name is fixed at construction,
 * and each call to createDatasourceData pairs it with the timestamp the caller passes, returning a
 * new DefaultDatasourceData every time.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.IDatasourceData;
import com.talnoro.ghviewer.api.IDatasourceDataFactory;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceData;

import java.util.Date;

public class DefaultDatasourceDataFactory implements IDatasourceDataFactory
{
    private String m_parentSource;

    public DefaultDatasourceDataFactory(String parentSource)
    {
        m_parentSource = parentSource;
    }

    public IDatasourceData createDatasourceData(Date timestamp) throws DatasourceSchemaException
    {
        return new DefaultDatasourceData(m_parentSource, timestamp);
    }
}
