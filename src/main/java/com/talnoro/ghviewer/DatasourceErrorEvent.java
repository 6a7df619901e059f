/*
 * Carries an error message from a datasource; dispatch routes it to the listener's error callback.
 */
package com.talnoro.ghviewer;

public class DatasourceErrorEvent extends DatasourceEvent {
	private String m_errorMsg = null;
	public DatasourceErrorEvent(Datasource source, String error) {
	  super(source);
	  m_errorMsg = error;
  }
	
	public boolean isError() {
		// True only when a message was supplied; a null message gives false.
		if (m_errorMsg!=null)
			return true;
		return false;
	}
	
	public String getErrorMessage() {
		return m_errorMsg;
	}
	
	@Override
	public void dispatch(DatasourceEventListener listener) {
		listener.onDatasourceError(this);
	}
}
