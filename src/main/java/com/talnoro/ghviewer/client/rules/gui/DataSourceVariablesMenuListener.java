/*
 * Callback that receives the full name of a variable chosen from the menu.
 */
package com.talnoro.ghviewer.client.rules.gui;

public interface DataSourceVariablesMenuListener
{
    public void variableSelected(String name);
}
