/*
 * Base for raw datasources that work on a JDBC Connection and an id; subclasses supply call, and
 * failures are logged by default.
 */
package com.talnoro.ghviewer.api;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WithConnection implements IDatasourceRaw{
	public abstract void call( Connection pConnection, Long id ) throws Exception;

	public void onExeception( Exception pTh ) {
		// Passes a null message, so the log record carries only the exception.
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, pTh);
	}
}
