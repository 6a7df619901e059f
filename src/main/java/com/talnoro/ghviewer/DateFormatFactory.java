/*
 * Hands out fresh SimpleDateFormat instances set to one shared time zone. Each instance is tracked
 * weakly, so setTimeZone can retarget formatters still in use while discarded ones drop out.
 * GHSimpleDateFormat uses identity equality so that formatters with the same pattern stay separate
 * entries.
 */
package com.talnoro.ghviewer;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class DateFormatFactory {
  /**
   * Formatters are the keys, held weakly; a formatter leaves the map once callers drop it.
   */
  private static WeakHashMap m_formatters = new WeakHashMap();
  private static TimeZone m_timezone = TimeZone.getDefault();

	public synchronized static SimpleDateFormat getFormatter() {
  	SimpleDateFormat frm = new GHSimpleDateFormat();
  	frm.setTimeZone(m_timezone);
  	m_formatters.put(frm, new WeakReference(frm));
  	return frm;
  }

	public synchronized static SimpleDateFormat getFormatter(String pattern) {
  	SimpleDateFormat frm = new GHSimpleDateFormat(pattern);
  	frm.setTimeZone(m_timezone);
  	m_formatters.put(frm, new WeakReference(frm));
  	return frm;
  }

	public synchronized static SimpleDateFormat getFormatter(String pattern, DateFormatSymbols symbols) {
  	SimpleDateFormat frm = new GHSimpleDateFormat(pattern, symbols);
  	frm.setTimeZone(m_timezone);
  	m_formatters.put(frm, new WeakReference(frm));
  	return frm;
  }

	/**
	 * Changes the zone for later formatters and every tracked formatter still alive.
	 */
	public synchronized static void setTimeZone(TimeZone tz) {
		m_timezone = tz;
		Iterator it = m_formatters.keySet().iterator();
		while (it.hasNext()) {
			((SimpleDateFormat) it.next()).setTimeZone(tz);
		}
	}

	public static TimeZone getTimeZone() {
		return m_timezone;
	}

	static public class GHSimpleDateFormat extends SimpleDateFormat {
	  private Object m_object = new Object();
		public GHSimpleDateFormat() {
	    super();
    }
		public GHSimpleDateFormat(String pattern) {
	    super(pattern);
    }
		public GHSimpleDateFormat(String pattern, DateFormatSymbols symbols) {
	    super(pattern, symbols);
    }

		@Override
    public boolean equals(Object obj) {
	    if( this==obj ){
	    	return true;
	    }
	    return false;
    }

		@Override
    public int hashCode() {
	    // A per-instance hash that stays consistent with the identity-based equals.
	    return m_object.hashCode();
    }

	}

}
