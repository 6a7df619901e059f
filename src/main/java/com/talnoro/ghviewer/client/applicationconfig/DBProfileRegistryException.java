/*
 * Checked, message-only exception for failures storing, removing or building database profiles.
 */
package com.talnoro.ghviewer.client.applicationconfig;

public class DBProfileRegistryException extends Exception
{
	public DBProfileRegistryException (String p_message)
	{
		super (p_message);
	}
}
