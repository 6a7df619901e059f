/*
 * Version strings for the client, the server and the rules server, all currently "4.2".
 */
package com.talnoro.ghviewer;

public class VersionConstants
{
    public static final String CLIENT_VERSION       = "4.2";
    public static final String SERVER_VERSION       = "4.2";
    public static final String RULES_SERVER_VERSION = "4.2";

}
