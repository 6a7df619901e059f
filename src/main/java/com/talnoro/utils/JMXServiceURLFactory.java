/*
 * Turns connection text typed by a user into a JMXServiceURL, expanding the host:port short form.
 */
package com.talnoro.utils;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

/**
 * Builds JMX service URLs from user text: either a full "service:jmx:..." URL or "host:port" of
 * an RMI registry holding the standard "jmxrmi" connector.
 */
public final class JMXServiceURLFactory
{
    private JMXServiceURLFactory()
    {
    }

    public static JMXServiceURL create(String text) throws MalformedURLException
    {
        String url = text.trim();
        // Empty text goes through unchanged so that it is refused as malformed.
        if (url.isEmpty() || url.startsWith("service:"))
        {
            return new JMXServiceURL(url);
        }
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url + "/jmxrmi");
    }
}
