/*
 * Callback that stores one raw datasource item using a given database connection and instance id.
 */
package com.talnoro.ghviewer.plugins.flex.datasource;

import com.talnoro.ghviewer.api.IDatasourceRaw;

import java.sql.Connection;

public interface FlexOnDataWriter
{
	void write(IDatasourceRaw raw, Connection connection, Long ghviewerInstance) throws Exception;
}
