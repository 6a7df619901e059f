/*
 * Callback for store changes, receiving the sub-source, the time span and the per-row update
 * records.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.SubSourceId;

public interface DatastoreUpdatesListener {

    public void onDatastoreUpdated(SubSourceId ssId, long start, long end, DatasourceStore.DataItemUpdate[] items);
    
}
