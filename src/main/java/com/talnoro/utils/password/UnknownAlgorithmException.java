/*
 * Exception that Password's String constructor raises when the braces name any algorithm other
 * than "AES".
 */
package com.talnoro.utils.password;

import com.talnoro.utils.GHException;

/**
 * Raised when an encrypted password names an algorithm this class does not know.
 */
public class UnknownAlgorithmException
    extends GHException
{
    private static final long serialVersionUID = 1L;

    public UnknownAlgorithmException(String message)
    {
        super(message);
    }
}
