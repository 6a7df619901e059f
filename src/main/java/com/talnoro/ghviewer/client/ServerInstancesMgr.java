package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationPropertyChange;

/**
 * Listens for application property changes and checks whether
 * ApplicationConfig.DB_CONN_POOL has changed.
 */
public class ServerInstancesMgr implements ApplicationPropertyChange {

    /**
     * Calls isChanged for each property change. Its return value is not used here.
     */
    public void onPropertyChange(int property) {
        ApplicationConfig.DB_CONN_POOL.isChanged(property);
    }
}
