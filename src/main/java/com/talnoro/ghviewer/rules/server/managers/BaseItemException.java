/*
 * Checked exception raised when an item fails to initialise or to register its info.
 */
package com.talnoro.ghviewer.rules.server.managers;

public class BaseItemException extends Exception {
    public BaseItemException(String p_msg) {
        super(p_msg);
    }
}
