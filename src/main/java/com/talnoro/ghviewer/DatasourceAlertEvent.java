/*
 * Carries an alert's message and level from a datasource to listeners; dispatch routes it to the
 * listener's alert callback.
 */
package com.talnoro.ghviewer;

import com.talnoro.ghviewer.api.AlertLevelEnum;

public class DatasourceAlertEvent extends DatasourceEvent {
	private final AlertLevelEnum m_alertLevel;
	private final String m_alertMessage;

	public DatasourceAlertEvent(Datasource source, String alertMsg, AlertLevelEnum level) {
	  super(source);
	  m_alertLevel = level;
	  m_alertMessage = alertMsg;
  }

	public String getAlertMessage() {
  	return m_alertMessage;
  }

	public AlertLevelEnum getAlertLevel() {
  	return m_alertLevel;
  }

	@Override
	public void dispatch(DatasourceEventListener listener) {
		listener.onDatasourceAlert(this);
	}

}
