/*
 * Base for change events raised by one DatasourceStore within a DataStore, carrying the time span
 * start..end affected. getSubSourceId maps the store's unique id back to a SubSourceId through the
 * DataStore's plugin details, so that id must still be known there.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.SubSourceId;

public abstract class DatastoreDataEvent {

    private final DataStore m_datastore;
    private final DatasourceStore m_datasourceStore;
    private final long m_start, m_end;

    public DatastoreDataEvent(DataStore datastore, DatasourceStore source, long start, long end) {
        m_datastore = datastore;
        m_start = start;
        m_end = end;
        m_datasourceStore = source;
    }

    public SubSourceId getSubSourceId() {
        return getDatastore().getPlugins().getSubSourceId(getDatasourceStore().getSubSourceId());
    }

    public DatasourceStore getDatasourceStore() {
        return m_datasourceStore;
    }

    public DataStore getDatastore() {
        return m_datastore;
    }

    public long getStart() {
        return m_start;
    }

    public long getEnd() {
        return m_end;
    }

}
