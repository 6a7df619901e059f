/*
 * Computes per-second rates of change for named counters. diffRate keeps one CounterStore per
 * counter ID, holding the last timestamp and value. Each call reports the change since the
 * previous call for that ID, then replaces the stored pair. Timestamps are in milliseconds, since
 * X_calcTimeDiff divides by 1000.
 */
package com.talnoro.ghviewer.api;

import java.util.HashMap;

/** Helper class for calculating the rate of data of counters. E.g. transactions per second. */
public class CounterDeltaMgr {

  /* ---------- */
  /* Data store */
  /* ---------- */
  protected class CounterStore
  {
    /* ------------ */
    /* Data members */
    /* ------------ */
    private long   m_lastTime  = -1;
    private double m_lastValue;
    /* ------------ */
    /* Constructors */
    /* ------------ */
    public CounterStore (long p_time, double p_value)
      { m_lastTime = p_time; m_lastValue = p_value; }
    /* ------------ */
    /* Public batch */
    /* ------------ */
    public long   getLastTime  (              ) { return m_lastTime;  }
    public double getLastValue (              ) { return m_lastValue; }
    public void setLastTimeValue (long p_time, double p_value )
      { m_lastTime = p_time; m_lastValue = p_value; }
    /**
     * Example: with (1000 ms, 50.0) stored, a call with (3000, 70.0) gives a diff of 20 over 2.0
     * s, a rate of 10.0 per second. Equal timestamps divide by zero in double arithmetic, giving
     * Infinity or NaN, not an exception.
     */
    public double calcDiffRate (long p_time, double p_value)
    {
      double diff = p_value - m_lastValue;
      double time = X_calcTimeDiff (p_time);
      // The new pair is stored before returning, so the next call measures from this sample.
      setLastTimeValue (p_time, p_value);
      return (diff/time);
    }
    /* ---------------- */
    /* Protected batch  */
    /* ---------------- */
    /** Time since the last value, in seconds. */
    protected double X_calcTimeDiff (long p_time)
      { return (p_time - (double)m_lastTime)/1e3; }
  }

  /* ------------ */
  /* Data members */
  /* ------------ */
  protected HashMap <String, CounterStore> m_counterStore
	= new HashMap<String, CounterStore>();

  /* ------------ */
  /* Constructors */
  /* ------------ */
  public static CounterDeltaMgr createInstance (  )
    { return new CounterDeltaMgr (); }

  /* ------ */
  /* Public */
  /* ------ */
  public double diffRate (String p_counterId, long p_time, double p_value)
  {
    CounterStore  store = m_counterStore.get (p_counterId);
    // The first sample for an ID only seeds the store and returns 0, because there is no earlier
    // point to compare against.
    if ( store == null )
      {
      store = new CounterStore (p_time, p_value);
      m_counterStore.put (p_counterId, store);
      return 0;
      }
    else
      return store.calcDiffRate (p_time, p_value);
  }
}
