/*
 * Supplies the text field and text area instances that callers use.
 */
package com.talnoro.ghviewer.client;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public interface JComponentFactory {

	public JTextField createTextField();
	public JTextArea createTextArea();
	
}
