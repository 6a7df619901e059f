/*
 * Abstract manager that keeps services in a map and fills one message with details from every
 * registered service in turn.
 */
package com.talnoro.ghviewer.rules.server.managers.service;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.managers.BaseMgr;
import com.talnoro.ghviewer.rules.server.managers.BaseMgrException;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseEngine;

import java.util.HashMap;
import java.util.Iterator;

public abstract
class BaseServiceMgr
    extends BaseMgr
{

  /**
   * Values must be BaseService instances, or getServicesInfo throws ClassCastException; keys are
   * never read here.
   */
  protected HashMap m_serviceList = new HashMap();


  public
  BaseServiceMgr()
  {
  }


  /**
   * All services write into the same message, in HashMap iteration order, which is not fixed; an
   * empty map leaves the message unchanged.
   */
  public void
  getServicesInfo(DefaultMessage p_msg)
  {
    // Loop through each registered service and extract info that would go
    // in each snapshot message
    Iterator iter = m_serviceList.values().iterator();
    while (iter.hasNext())
    {
      BaseService service = (BaseService) iter.next();
      service.getServiceInfo(p_msg);
    }
  }


  protected
  void P_initialise(BaseEngine p_engine,
                    Config p_config) throws BaseMgrException
  {
    throw new BaseMgrException("BaseServiceMgr needs some work!");
  }
}
