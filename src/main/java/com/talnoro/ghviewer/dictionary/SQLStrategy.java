/*
 * Pairs an SQL statement with the code that turns its ResultSet into a typed result.
 */
package com.talnoro.ghviewer.dictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface SQLStrategy<T> {
	
	public String getSQL() throws SQLHandlerException;
	
	public T processResultSet(ResultSet rs) throws SQLException;
	
}
