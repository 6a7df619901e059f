/*
 * Carries a batch of raw data from a datasource and routes it to the listener's data callback.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.IDatasourceRaw;

public class DatasourceDataEvent extends DatasourceEvent {
	private IDatasourceRaw m_data = null;

	public DatasourceDataEvent(Datasource source, IDatasourceRaw p_data) {
	  super(source);
	  m_data = p_data;
  }

	@Override
	public void dispatch(DatasourceEventListener listener) {
		listener.onDatasourceData(this);
	}

	public IDatasourceRaw getData() {
  	return m_data;
  }

}
