/*
 * Callback that AlertTableMenu invokes with the option a user chose.
 */
package com.talnoro.ghviewer.client.alerts;

public interface AlertTableMenuListener
{
    public void onMenuOptionSelected(AlertTableMenuOption p_option);
}
