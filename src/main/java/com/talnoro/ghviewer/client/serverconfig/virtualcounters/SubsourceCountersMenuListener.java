package com.talnoro.ghviewer.client.serverconfig.virtualcounters;

/**
 * Callback for a counter picked from the menu. It receives the counter id.
 */
public interface SubsourceCountersMenuListener
{
    /**
     * Notification that a counter has been selected
     * @param name  The id of the counter that was selected
     */
    public void counterSelected(String name);
}
