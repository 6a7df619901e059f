/*
 * Checked exception raised when an object offered as a plugin extension cannot be registered or
 * looked up; each constructor hands its arguments to the matching Exception constructor.
 */
package com.talnoro.ghviewer.api;

public class InvalidExtensionException extends Exception
{

    /**
     * @param p_message
     */
    public InvalidExtensionException(final String p_message)
    {
        super(p_message);
    }


    /**
     * @param p_cause
     */
    public InvalidExtensionException(Throwable p_cause)
    {
        super(p_cause);
    }


    /**
     * @param p_message
     * @param p_cause
     */
    public InvalidExtensionException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }

}
