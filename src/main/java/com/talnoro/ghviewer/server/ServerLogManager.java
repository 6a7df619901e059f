/*
 * Replaces reset with a version guarded by a static flag. The flag is package-visible and
 * volatile, so server code on other threads, including a shutdown hook, can set and clear it and
 * be seen at once.
 */
package com.talnoro.ghviewer.server;

import java.util.logging.LogManager;

/**
 * The server's java.util.logging manager (GHViewerServer names it before the logging starts). The
 * JDK's own shutdown hook resets the log handlers while the server's shutdown hook still logs its
 * shutdown, as shutdown hooks run at the same time; once a server has started, that reset is left
 * to the server's hook.
 */
public class ServerLogManager extends LogManager
{
    /** True from a successful start until the server's shutdown hook has logged its shutdown. */
    static volatile boolean s_resetByServerHook = false;

    @Override
    public void reset()
    {
        // While the flag is true, reset does nothing at all: handlers stay open and levels stay as
        // they are.
        if (!s_resetByServerHook)
        {
            super.reset();
        }
    }
}
