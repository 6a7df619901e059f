/*
 * Subclasses implement only popupPressed. The two overridden mouse handlers filter events through
 * isPopupTrigger and forward only the ones that match.
 */
package com.talnoro.utils.genericGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that calls popupPressed for the platform's popup trigger, which comes on the
 * press on some platforms and on the release on others.
 */
public abstract class PopupAdapter extends MouseAdapter
{
    @Override
    public void mousePressed(MouseEvent e)
    {
        // Any other press or release is ignored here and left to other listeners.
        if (e.isPopupTrigger())
        {
            popupPressed(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            popupPressed(e);
        }
    }

    /**
     * Shows the popup; e gives the position in the source component.
     */
    protected abstract void popupPressed(MouseEvent e);
}
