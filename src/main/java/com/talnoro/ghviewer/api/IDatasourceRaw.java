package com.talnoro.ghviewer.api;

/**
 * Holds a set of datasource data that is either going to be written to a datasource or has been read from a datasource.
 */
public interface IDatasourceRaw
{
}
