/*
 * The source categories stored alongside each tag value.
 */
package com.talnoro.tags;

/**
 * Where the value of a tag comes from: typed in by the user, taken from the environment or
 * set by the system.
 */
public enum TagType
{
    USER,
    ENVIRONMENT,
    SYSTEM
}
