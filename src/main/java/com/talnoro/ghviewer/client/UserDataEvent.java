package com.talnoro.ghviewer.client;

import java.util.Map;

/**
 * Listener type that UserEventMgr stores and calls for each user event.
 */
public interface UserDataEvent {
	
	public void onDataEvent(String p_groupName, String p_dsName, Map p_params); //used for processing user events, format of params map is name => value
	

}
