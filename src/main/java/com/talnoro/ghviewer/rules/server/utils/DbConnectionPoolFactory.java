/*
 * Declares a public class with no fields or methods.
 */
package com.talnoro.ghviewer.rules.server.utils;

public class DbConnectionPoolFactory {
}
