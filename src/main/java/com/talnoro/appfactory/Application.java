package com.talnoro.appfactory;

/**
 * An application run under the command of a master controller through an
 * {@link ApplicationManager}, which calls these methods when the controller (or the link to it)
 * asks for them.
 */
public interface Application
{
    /**
     * An event could not be sent to the controller.
     */
    void failedToSendEvent();

    /**
     * The controller asks the suspended application to resume.
     * @return true if the application resumed
     */
    boolean resumeApplication();

    /**
     * The controller asks the application to stop.
     */
    void stopApplication();
}
