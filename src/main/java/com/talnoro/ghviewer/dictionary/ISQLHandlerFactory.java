/*
 * Holds one shared logger and the two database type names; note the two names differ in letter
 * case.
 */
package com.talnoro.ghviewer.dictionary;

import java.util.logging.Logger;

/**
 * Constants shared by SQL handler factories.
 */
public interface ISQLHandlerFactory {

	public static final Logger LOG = Logger.getLogger("SQLHandlerFactory");
	public static final String DATABASE_TYPE_ORACLE = "oracle";
	public static final String DATABASE_TYPE_MYSQL = "MySQL";

}
