/*
 * Checked exception for rules server failures that carries only a message.
 */
package com.talnoro.ghviewer.rules.server;

/**
 * Rules Server Exception 
 * 
 */
public class RulesServerException extends Exception
{
	public RulesServerException(String message)
	{
		super(message);
	}
}
