/*
 * Checked exception that AlertGroupModifier throws when a group create or delete is rejected or
 * fails; the edit dialog shows its message in an error box.
 */
package com.talnoro.ghviewer.client.alerts.filter;

public class AlertGroupModifierException extends Exception
{
	public AlertGroupModifierException()
    {
        super();
    }

    public AlertGroupModifierException( final String message )
    {
        super( message );
    }

    public AlertGroupModifierException( final Throwable cause )
    {
        super( cause );
    }

    public AlertGroupModifierException( final String message, final Throwable cause )
    {
        super( message, cause );
    }
}
