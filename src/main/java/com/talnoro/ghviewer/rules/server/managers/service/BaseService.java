/*
 * Abstract managed item whose subclasses add their own service details to a shared message.
 */
package com.talnoro.ghviewer.rules.server.managers.service;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.ghviewer.rules.server.managers.BaseItem;

public abstract class BaseService
    extends BaseItem
{

  public abstract void getServiceInfo(DefaultMessage p_msg);
}
