/*
 * Callback that receives a socket communication error message and its cause.
 */
package com.talnoro.ghviewer;

public interface SocketCommsErrorListener
{
    public void onSocketCommsError(String message, Throwable t);
}
