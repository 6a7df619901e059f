package com.talnoro.ghviewer.client.applicationconfig;

/**
 * This listener gets called whenever the active database
 * profile changes in the registry. Clients are notified so that
 * they can update themselves with the new working system profile.
 */
public interface DBProfileChangeListener
{
    /**
     * Event generated when with a profile is created.
     */
    static final int EVENT_PROFILE_CREATED = 1;

    /**
     * Event generated when a profile is updated, but still has the same name.
     */
    static final int EVENT_PROFILE_UPDATED = 2;

    /**
     * Event generated when a profile is removed from the registry.
     */
    static final int EVENT_PROFILE_REMOVED = 3;

    /**
     * When the active database profile changes this method gets called
     * for every client.
     *
     * @param profileName the name of the profile activated
     * @param event type of event which created the callout
     */
    public void onActiveProfileChange( final String profileName, final int event);
}
