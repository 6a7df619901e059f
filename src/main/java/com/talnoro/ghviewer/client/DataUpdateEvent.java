/*
 * Carries one batch of pending update items for a numeric subsource from a server; getUpdates
 * returns a read-only view of the caller's list, not a copy.
 */
package com.talnoro.ghviewer.client;

import java.util.Collections;
import java.util.List;

public class DataUpdateEvent extends ServerUpdateEvent
{
  private Integer m_numericSSid;
  private List m_updates;

  public DataUpdateEvent(Integer numericSubSourceId,
                         ServerInstance server,
                         List updates)
  {
    super(server);

    m_numericSSid = numericSubSourceId;
    m_updates = updates;
  }

  public Integer getSubsourceId()
  {
    return m_numericSSid;
  }

  public List getUpdates()
  {
    return Collections.unmodifiableList(m_updates);
  }
}
