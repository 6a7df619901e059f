/*
 * Keeps a list of user data listeners and forwards each user event to them in registration order.
 * Register, unregister and notify share one lock, so the list never changes during a notification
 * from another thread.
 */
package com.talnoro.ghviewer.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class UserEventMgr {
	
	private ArrayList m_eventListeners = new ArrayList();
	
	public UserEventMgr() {
	}
	
	/**
	 * Registering the same listener twice has no effect, so it is never called twice for one
	 * event.
	 */
	public synchronized void registerEventListener(UserDataEvent p_listener) {
		if(!m_eventListeners.contains(p_listener))
			m_eventListeners.add(p_listener);
	}
	
	public synchronized void unregisterEventListener(UserDataEvent p_listener) {
		m_eventListeners.remove(p_listener);
	}
	
	public synchronized void notifyEventListeners(String p_groupName, String p_dsName, Map p_params) {
		Iterator itr = m_eventListeners.iterator();
		while(itr.hasNext()) {
			UserDataEvent listener = (UserDataEvent) itr.next();
			listener.onDataEvent(p_groupName, p_dsName, p_params);
		}
	}

}
