/*
 * Abstract base for rule-action configuration panels, which must support a read-only mode.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.a3.a3core.A3ConfigPanel;

public abstract class ActionPanel extends A3ConfigPanel
{
    abstract public void setReadOnly();
}
