/*
 * Sets or clears one attribute flag on every counter in an array, through each counter's own
 * addAttribute or removeAttribute. A null array or element throws NullPointerException.
 */
package com.talnoro.ghviewer.api;

/** Utility class for Counter related functions. */
public class CounterUtils {

  /* ------ */
  /* Public */
  /* ------ */
  public static void addAttribute(int p_attribute,
                                  ICounter[] p_ctrs)
  {
    for (int i = 0; i < p_ctrs.length; i ++)
      p_ctrs[i].addAttribute (p_attribute);
  }
  public static void removeAttribute (int p_attribute,
                                      ICounter[] p_ctrs)
  {
    for (int i = 0; i < p_ctrs.length; i ++)
      p_ctrs[i].removeAttribute (p_attribute);
  }
}
