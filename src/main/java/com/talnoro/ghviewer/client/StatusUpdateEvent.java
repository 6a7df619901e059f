/*
 * Carries a status item for one server, passing the server to ServerUpdateEvent and exposing the
 * item and its numeric code.
 */
package com.talnoro.ghviewer.client;

public class StatusUpdateEvent extends ServerUpdateEvent {

    private ServerStatusItem m_status;

	public StatusUpdateEvent(ServerInstance p_server, ServerStatusItem p_statusItem) {
		super(p_server);
		m_status = p_statusItem;
	}
	
	public int getStatusCode() {return m_status.getCode();}
	public ServerStatusItem getStatus() {return m_status;}
}
