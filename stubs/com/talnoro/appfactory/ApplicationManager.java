// Stand-in for the maker's appfactory ApplicationManager, the link between an application (here the
// probe container, server.GHProbeContainer) and its master controller, a server that starts and
// commands applications on other machines over HTTP. Neither the controller nor its protocol is
// available here: this class only logs what it would send and never calls the application back, so
// a container started with -m/-p runs, but its data gate stays closed (no controller sends resume).
package com.talnoro.appfactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the messages an application would send to its master controller.
 */
public class ApplicationManager
{
    private static final Logger LOG = Logger.getLogger(ApplicationManager.class.getName());

    private static final String[] SEVERITIES = { "error", "warning", "info" };

    private final int m_processId;
    private final Application m_application;
    private final int m_httpPort;
    private final String m_httpBindAddress;
    private final String m_masterControllerURL;

    /**
     * @param p_processId id the controller gave the application's process
     * @param p_application the application the controller commands
     * @param p_httpPort port of the application's HTTP interface (0: any free port)
     * @param p_httpBindAddress address the HTTP interface binds to (null: all)
     * @param p_masterControllerURL URL of the master controller
     */
    public ApplicationManager(int p_processId, Application p_application, int p_httpPort, String p_httpBindAddress,
        String p_masterControllerURL)
    {
        m_processId = p_processId;
        m_application = p_application;
        m_httpPort = p_httpPort;
        m_httpBindAddress = p_httpBindAddress;
        m_masterControllerURL = p_masterControllerURL;
    }

    /**
     * Would open the HTTP interface and register the process with the controller.
     */
    public void start() throws IOException, URISyntaxException
    {
        URI controller = new URI(m_masterControllerURL);
        X_send(controller, "register process " + m_processId + " (" + m_application.getClass().getName()
            + "), HTTP interface " + (m_httpBindAddress == null ? "*" : m_httpBindAddress) + ":" + m_httpPort);
    }

    /**
     * Would tell the controller that the process has ended.
     */
    public void stop()
    {
        X_send(m_masterControllerURL, "process " + m_processId + " stopped");
    }

    /**
     * Would tell the controller that the process is ready and waits for resume.
     */
    public void notifyExecutionSuspended()
    {
        X_send(m_masterControllerURL, "process " + m_processId + " suspended");
    }

    /**
     * Would pass a message to the controller.
     * @param p_message the text
     * @param p_severity 0 error, 1 warning, 2 info
     */
    public void sendMessage(String p_message, int p_severity)
    {
        X_send(m_masterControllerURL, "process " + m_processId + " " + SEVERITIES[p_severity] + ": " + p_message);
    }

    private void X_send(Object p_controller, String p_message)
    {
        LOG.log(Level.INFO, "[stand-in, not sent] to " + p_controller + ": " + p_message);
    }
}
