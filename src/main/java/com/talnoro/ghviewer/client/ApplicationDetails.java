package com.talnoro.ghviewer.client;

import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

/**
 * This interface provides the ComponentSource with the relevant information
 * about a runtime ghViewer to be able to construct a GUI component
 *
 */
public interface ApplicationDetails {

	/**
	 * These are the runtime services a ComponentSource draws on: object factories, server
	 * connections and database pools looked up by name.
	 */
	ObjectFactoryMgr getObjectFactoryMgr();

	ServerConnectionMgr getServerConnectionMgr();

	public IDbConnectionPool getDbConnectionPool( String p_name );

}
