/*
 * Checked exception thrown when a manager's subclass setup fails.
 */
package com.talnoro.ghviewer.rules.server.managers;

public class BaseMgrException extends Exception {

	public BaseMgrException(String p_msg) {
		super(p_msg);
	}
}
