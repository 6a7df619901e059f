package com.talnoro.ghviewer.utils;

import com.talnoro.utils.PairValue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * A class that keeps an internal mapping of IP addresses to host names. This is
 * used to save repeated requests to DNS, which can get quite expensive. This
 * mapping is per-VM, i.e. the static instance is shared only within the current
 * VM.
 */
public class HostnameResolver
{
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static HostnameResolver m_instance = null;

    private final HashMap m_hostnameToIP = new HashMap();

    private final HashMap m_ipToHostname = new HashMap();

    private HostnameResolver()
    {
    }

    public synchronized static HostnameResolver getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new HostnameResolver();
        }
        return m_instance;
    }

    /**
     * Get the IP address for the given host name
     * 
     * @param hostname
     *            The hostname to find the IP address for.
     * @return The IP address.
     */
    public synchronized String resolveIPAddress(String hostname)
    {
        // Entries are never evicted. Failed lookups are cached as "<unknown>" too, so they are not
        // retried.
        String ip = (String) m_hostnameToIP.get(hostname);
        if (ip != null)
        {
            return ip;
        }

        // "localhost" is swapped for the machine's own name before the lookup. The result is
        // cached under that name, not under "localhost".
        if (hostname.equalsIgnoreCase("localhost"))
        {
            try
            {
                hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                ip = "<unknown>";
                m_hostnameToIP.put(hostname, ip);
                return ip;
            }
        }

        try
        {
            InetAddress ia = InetAddress.getByName(hostname);
            ip = ia.getHostAddress();
            m_hostnameToIP.put(hostname, ip);
            return ip;
        }
        catch (UnknownHostException e)
        {
            ip = "<unknown>";
            m_hostnameToIP.put(hostname, ip);
            return ip;
        }
    }

    /**
     * Get the host name for the given IP address
     * 
     * @param ip
     *            The IP address to find the host name for.
     * @return The full and short host name for the given IP address
     */
    public synchronized PairValue resolveHostName(String ip)
    {
        // A null address gives null.
        if (ip == null)
        {
            return null;
        }

        PairValue val = (PairValue) m_ipToHostname.get(ip);
        if (val != null)
        {
            return val;
        }

        // If the lookup fails, both the full and short names stay as the given address.
        String shortHostName = ip;
        String hostname = ip;
        try
        {
            InetAddress ia = InetAddress.getByName(ip);
            shortHostName = hostname = ia.getHostName();
            int idx;
            // The short name is the text before the first dot, e.g. "host.example.com" gives
            // "host". A name with no letters, such as a bare address, is kept whole.
            if ((idx = hostname.indexOf('.')) != -1)
            {
                boolean isIPAddr = true;
                for (int i = 0; i < hostname.length(); ++i)
                {
                    if (Character.isLetter(hostname.charAt(i)))
                    {
                        isIPAddr = false;
                        break;
                    }
                }
                if (!isIPAddr)
                {
                    shortHostName = hostname.substring(0, idx);
                }
                else
                {
                    shortHostName = hostname;
                }
            }
        }
        catch (UnknownHostException e)
        {
        }

        // The full name comes first, then the short name.
        val = PairValue.of(hostname, shortHostName);
        m_ipToHostname.put(ip, val);
        return val;
    }
}
