/*
 * Checked, message-only exception thrown when setting a BaseInfo item, e.g. before initialisation.
 */
package com.talnoro.ghviewer.rules.server.rulesEngine;

public
class BaseInfoException
    extends Exception
{

  public
  BaseInfoException(String p_msg)
  {
    super(p_msg);
  }
}
