/*
 * Turns a raw text string into its resolved form through one method.
 */
package com.talnoro.ghviewer.api.gui;

public interface ITextResolver {

	String  getResolvedText(String p_rawText);
}
