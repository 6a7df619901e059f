/*
 * Creates GHTextComponent instances: a plain text field, an integer field, a double field or a
 * text area.
 */
package com.talnoro.ghviewer.api.gui;

import com.talnoro.utils.genericGUI.GHTextComponent;

public interface ITextComponentFactory
{

	public GHTextComponent createTextField();
	public GHTextComponent createIntegerTextField();
	public GHTextComponent createDoubleTextField();
	public GHTextComponent createTextArea();
}
