/*
 * Callbacks for the three kinds of datasource events, each chosen by that event's dispatch.
 */
package com.talnoro.ghviewer;

public interface DatasourceEventListener {
	void onDatasourceData(DatasourceDataEvent event);
	void onDatasourceError(DatasourceErrorEvent event);
	void onDatasourceAlert(DatasourceAlertEvent event);
}
