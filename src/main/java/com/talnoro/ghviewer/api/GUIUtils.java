/*
 * Positions AWT components. centreOnParent centres one component over another, then clamps it onto
 * the screen. With no parent, it falls back to centreOnScreen.
 */
package com.talnoro.ghviewer.api;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

/** GUI utitlities classes */
public class GUIUtils {

  /* ------ */
  /* Public */
  /* ------ */
  public static void centreOnParent (Component p_cmpnt, Component p_relComp)
  {
    if ( p_cmpnt == null)
     return;
    if ( p_relComp == null )
    {
      centreOnScreen(p_cmpnt);
      return;
    }
    Dimension rSize = p_relComp.getSize();
    Dimension cSize = p_cmpnt.getSize();
    Point     rLoc   = p_relComp.getLocation();
    // Example: a parent at (100,100) sized 800x600 and a component sized 200x100 give (400,350).
    Point loc= new Point (rLoc.x +(rSize.width-cSize.width)/2,
                          rLoc.y+(rSize.height-cSize.height)/2);
    Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
    int over=loc.x+cSize.width-sd.width;
    if (over > 0) loc.x-=over;
    // The bottom limit keeps 30 pixels clear of the screen edge. The clamp to zero afterwards wins
    // if the component is larger than the screen.
    over=loc.y+cSize.height-(sd.height-30);
    if (over > 0) loc.y-=over;
    if (loc.x < 0) loc.x=0;
    if (loc.y<0) loc.y=0;
    p_cmpnt.setLocation (loc);
  }

  public static void centreOnScreen (Component p_cmpnt)
  {
    if ( p_cmpnt == null)
     return;
    Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension cSize = p_cmpnt.getSize();
    p_cmpnt.setLocation (new Point (sz.width/2 - cSize.width/2,
                                    sz.height/2 - cSize.height/2));
  }
}
