/*
 * A data event carrying the DataItemUpdate records for one store and span; the array is stored and
 * returned as passed.
 */
package com.talnoro.ghviewer.client;

public class DatastoreInsertEvent extends DatastoreDataEvent {

    private final DatasourceStore.DataItemUpdate[] m_items;

    public DatastoreInsertEvent(DataStore datastore, DatasourceStore source, DatasourceStore.DataItemUpdate[] items, long start, long end) {
        super(datastore, source, start, end);
        m_items = items;
    }

    public DatasourceStore.DataItemUpdate[] getItems() {
        return m_items;
    }

}
