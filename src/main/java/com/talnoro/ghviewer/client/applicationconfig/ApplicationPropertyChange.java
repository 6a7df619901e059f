package com.talnoro.ghviewer.client.applicationconfig;

/**
 * Listener for changes to the application properties.
 */
public interface ApplicationPropertyChange
{

}
