package com.talnoro.ghviewer.rules.server;

import java.nio.channels.SocketChannel;

/**
 * Interface for rule server communication command processing
 */
public interface RulesServerCmdListener 
{
    /**
     * Called upon receipt of a command from an external source.
     */
    void onSocketRuleCmd(SocketChannel p_origin, String p_cmd);
    
    /**
     * If a socket communications error occurs. This is usually IO error or disconnection of a client.
     */
    void onSocketRuleCommsError(String p_msg, Throwable p_cause);
    
}
