package com.talnoro.ghviewer.rules.server.rulesEngine;

import com.talnoro.ghviewer.rules.server.managers.BaseItem;

public abstract class BaseInfo
{

  private boolean m_initialised = false;
  private BaseItem m_item = null;


  public
  BaseInfo()
  {
  }


  /**
   * Called by BaseEngine.createInfoItem once the derived engine has made this item.
   */
  void
  initialise()
  {
    m_initialised = true;
  }


  /**
   * The item is stored before P_setItem runs, so it stays stored even if the subclass throws.
   */
  public void
  setItem(BaseItem p_item) throws BaseInfoException
  {
    // make sure current BaseInfo object is initialised
    if (!m_initialised)
    {
      throw new BaseInfoException(
          "Failed to setItem in BaseInfo as not initialised");
    }

    // save pointer to item
    m_item = p_item;

    // pass info onto derived object
    P_setItem(p_item);
  }


  /**
   * Called only after the item is saved. The item passed may be null.
   */
  protected abstract void P_setItem(BaseItem p_item) throws BaseInfoException;

}
