/*
 * A checked exception that wraps the PatternSyntaxException raised for an invalid regular
 * expression.
 */
package com.talnoro.fieldactions.validate.regex;

/**
 * Thrown when a regular expression cannot be compiled.
 */
public class RegExpException extends Exception
{
    public RegExpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
