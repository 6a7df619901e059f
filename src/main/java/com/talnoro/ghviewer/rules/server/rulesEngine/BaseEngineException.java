/*
 * Checked, message-only exception that BaseEngine throws, e.g. before initialisation.
 */
package com.talnoro.ghviewer.rules.server.rulesEngine;

public
class BaseEngineException
    extends Exception
{

  public
  BaseEngineException(String p_msg)
  {
    super(p_msg);
  }
}
