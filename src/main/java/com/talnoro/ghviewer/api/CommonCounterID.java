/*
 * String IDs for counters shared across datasources: time, host name and IP, group, service,
 * network and subject.
 */
package com.talnoro.ghviewer.api;

public class CommonCounterID {

    public static final String TIME = "time";

    public static final String HOST_NAME = "hostName";

    public static final String HOST_IP = "hostIP";

    public static final String GROUP = "grp";

    public static final String SERVICE = "service";

    public static final String NETWORK = "network";

    public static final String NETWORK_ID = "networkId";

    public static final String SUBJECT = "subject";
}
