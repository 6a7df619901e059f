/*
 * A single-method callback that takes a key and value pair for restricting raw data.
 */
package com.talnoro.ghviewer.client;

public interface RestrictRawData {
    public void restrictRawData(final Object key, final Object value);
}
