package com.talnoro.ghviewer.rules.server;

/**
 * Exception class for Rules Server Factory Severe failures
 */
public class FactoryException extends Exception
{
	/**
	 * Carries only a message; callers fold the cause's message into the text.
	 */
	public FactoryException(String msg)
	{
		super(msg);
	}
}
