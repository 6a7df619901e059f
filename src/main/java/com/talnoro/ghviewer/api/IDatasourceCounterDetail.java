/*
 * Read-only description of one counter and its subsource.
 */
package com.talnoro.ghviewer.api;

public interface IDatasourceCounterDetail {

    String getCounterId();

    String getCounterName();

    String getCounterDescription();

    String getSubsourceName();
}
