/*
 * A configuration error built on GHException, carrying a message and optionally the parse or I/O
 * failure behind it.
 */
package com.talnoro.config;

import com.talnoro.utils.throwable.GHException;

/**
 * Raised when a configuration is missing, malformed or cannot be read or written.
 */
public class ConfigException
	extends GHException {
	public ConfigException( String message) {
		super(message);
	}

	public ConfigException( String message, Throwable cause) {
		super(message, cause);
	}
}
