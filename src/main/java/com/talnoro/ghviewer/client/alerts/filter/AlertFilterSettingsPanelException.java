/*
 * Checked exception that a settings panel's saveTo throws to reject input, with the reason as its
 * message.
 */
package com.talnoro.ghviewer.client.alerts.filter;

public class AlertFilterSettingsPanelException extends Exception
{
	public AlertFilterSettingsPanelException()
	{
		super();
	}

	public AlertFilterSettingsPanelException(String message)
	{
		super(message);
	}

	public AlertFilterSettingsPanelException(Throwable cause)
	{
		super(cause);
	}

	public AlertFilterSettingsPanelException(String message, Throwable cause)
	{
		super(message, cause);
	}	
}
