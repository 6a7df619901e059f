/*
 * Abstract base marking items that act as agents; adds nothing to BaseItem.
 */
package com.talnoro.ghviewer.rules.server.managers.agent;

import com.talnoro.ghviewer.rules.server.managers.BaseItem;

public abstract class BaseAgent extends BaseItem
{

}
