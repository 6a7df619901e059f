package com.talnoro.ghviewer.rules.server.rulesEngine;

import com.talnoro.config.Config;

public abstract class BaseEngine
{

  private String m_name;
  private boolean m_initialised = false;


  public
  BaseEngine()
  {
  }


  /**
   * The name is stored before P_initialise so that later errors can report it. The flag is set
   * only if P_initialise returns without throwing.
   */
  public void
  initialise(String p_name,
             Config p_config) throws BaseEngineException
  {
    m_name = p_name;

    // initialise derived engine
    P_initialise(p_config);

    // Mark as initialised
    m_initialised = true;
  }


  /**
   * Until initialise is called again, createInfoItem throws.
   */
  public void
  uninitialise()
  {
    // Mark as not initialised
    m_initialised = false;
  }


  public BaseInfo
  createInfoItem(String p_name) throws BaseEngineException
  {
    // Make sure base engine has been initialised
    if (!m_initialised)
    {
      throw new BaseEngineException(
          "Request to create BaseInfo item when BaseEngine not initialised: " +
          m_name);
    }

    // Call factory method to create the new BaseInfo item
    BaseInfo info = P_createInfoItem(p_name);
    info.initialise();
    return info;
  }


  protected abstract BaseInfo P_createInfoItem(String p_name) throws
      BaseEngineException;


  protected abstract void P_initialise(Config p_config) throws
      BaseEngineException;

}
