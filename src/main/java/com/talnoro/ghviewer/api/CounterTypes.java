package com.talnoro.ghviewer.api;

/** This is the list of counter types */
public final class CounterTypes {
  /**
   * INTEGER is 0, so these cannot be tested as bit flags; compare with ==.
   */
  public static final int INTEGER         = 0;  //Integer value
  public static final int REAL            = 1;  //Floating point
  public static final int DATETIME        = 2;  //A date time value
  public static final int STRING          = 4;  //A string value
  public static final int BOOLEAN         = 8;  //A boolean value
}
