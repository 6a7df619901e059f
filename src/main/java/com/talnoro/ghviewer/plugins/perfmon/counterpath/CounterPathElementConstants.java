/*
 * Single characters used both to build counter paths such as
 * \\Computer\Object(parent/instance#index)\Counter and to parse them back into elements.
 */
package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * A collection of constants to be shared between counter elements
 *
 */
final class CounterPathElementConstants {
    /**
     * Joins every element, including the one after the computer.
     */
    public static final char GENERIC_SEPARATOR = '\\';
    public static final char BEGINNING_INSTANCE = '(';
    public static final char END_INSTANCE = ')';
    public static final char PARENT_INSTANCE_SEPARATOR = '/';
    public static final char SAME_INSTANCE_SEPARATOR = '#';
    public static final char WILDCARD = '*';

    private CounterPathElementConstants() {
    }
}
