package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.ISQLHandler;

/**
 * AbstractUpdateController's timer calls runUpdate repeatedly on its own thread.
 */
public interface IUpdateController {
	// Access to the SQL handler for the update
	public ISQLHandler getSQLHandler();

	// performs an update processing
	public void runUpdate();
}
