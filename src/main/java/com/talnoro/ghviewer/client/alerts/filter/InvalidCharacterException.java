/*
 * A checked exception carrying only a message, with no cause.
 */
package com.talnoro.ghviewer.client.alerts.filter;

/**
 * Thrown by DurationConverter when a duration text holds a character it cannot read.
 */
public class InvalidCharacterException extends Exception
{
    public InvalidCharacterException(String message)
    {
        super(message);
    }
}
