/*
 * A data event for rows deleted from a DatasourceStore, adding the first and last row positions to
 * the inherited time span; all fields are fixed at construction.
 */
package com.talnoro.ghviewer.client;

public class DatastoreDeleteEvent extends DatastoreDataEvent {

    private final int m_startIndex;
    private final int m_endIndex;

    public DatastoreDeleteEvent(DataStore datastore, DatasourceStore source, long start, long end, int startIndex, int endIndex) {
        super(datastore, source, start, end);
        m_startIndex = startIndex;
        m_endIndex = endIndex;
    }

    public int getStartIndex() {
        return m_startIndex;
    }

    public int getEndIndex() {
        return m_endIndex;
    }

}
