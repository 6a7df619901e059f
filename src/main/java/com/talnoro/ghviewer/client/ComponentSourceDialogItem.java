package com.talnoro.ghviewer.client;

/**
 * Implemented by components which are returned by ComponentSource instances.
 * This interface provides a means by which the component can interact with
 * the dialog which contains the component.
 *
 */
public interface ComponentSourceDialogItem {

	/**
	 * Return false to keep the dialog open when Close is pressed.
	 */
	public boolean onValidateCloseDialog();
}
