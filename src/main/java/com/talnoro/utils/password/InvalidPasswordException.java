/*
 * Exception that Password raises when text lacks the stored form, is too short, or fails Base64
 * decoding or GCM decryption; the second constructor keeps the underlying cause.
 */
package com.talnoro.utils.password;

import com.talnoro.utils.GHException;

/**
 * Raised when a value is not a well-formed encrypted password.
 */
public class InvalidPasswordException
    extends GHException
{
    private static final long serialVersionUID = 1L;

    public InvalidPasswordException(String message)
    {
        super(message);
    }

    public InvalidPasswordException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
