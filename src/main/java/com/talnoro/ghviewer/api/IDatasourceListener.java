/*
 * Callbacks for incoming datasource data, error messages and alerts.
 */
package com.talnoro.ghviewer.api;

public interface IDatasourceListener
{
    void onData(IDatasourceRaw p_data);

    void onError(String p_errorMsg);

    void onAlert(AlertLevelEnum p_alertLevel, String p_msg);
}
