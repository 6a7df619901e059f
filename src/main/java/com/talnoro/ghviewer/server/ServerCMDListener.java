/*
 * Callback interface invoked with each newly received ServerCMDEvent.
 */
package com.talnoro.ghviewer.server;

public interface ServerCMDListener 
{
	public void onNewCmd(ServerCMDEvent evt);
}
