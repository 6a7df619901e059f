/*
 * Base of datasource events, each remembering its source and choosing its own listener callback.
 */
package com.talnoro.ghviewer;

public abstract class DatasourceEvent {
	private final Datasource m_source;

	protected DatasourceEvent(Datasource source) {
	  m_source = source;
  }

	public abstract void dispatch(DatasourceEventListener listener);

	public Datasource getSource() {
  	return m_source;
  }

}
