// Stand-in for JIDE's commercial CommandBar (JIDE Action Framework), which is not served with
// jide-oss. It offers only what this project calls, on top of javax.swing.JToolBar.
package com.jidesoft.action;

import javax.swing.JToolBar;

/**
 * A fixed (not floatable) tool bar with rollover buttons.
 */
public class CommandBar extends JToolBar
{
    public CommandBar()
    {
        setFloatable(false);
        setRollover(true);
    }
}
