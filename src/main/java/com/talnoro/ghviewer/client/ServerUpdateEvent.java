package com.talnoro.ghviewer.client;

/**
 * This class should be extended by any wire updates sent to the client from a 
 * server.
 */
public class ServerUpdateEvent {
    private ServerInstance m_server;

    /**
     * Leaves the server null.
     */
    public ServerUpdateEvent(){}

    
    /**
     * Constructor.
     */
    public ServerUpdateEvent(ServerInstance p_server) {
        m_server = p_server;
    }
    
    
    public ServerInstance getServer() {
        return m_server;
    }
}
