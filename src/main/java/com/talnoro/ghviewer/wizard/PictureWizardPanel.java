/*
 * Adds an optional picture to the page layout: layoutPage places the icon named by the context in
 * the west region, then lets the base layout add the content panel.
 */
package com.talnoro.ghviewer.wizard;

import com.talnoro.utils.GeneralUtils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A wizard page that shows, left of its content, the picture whose class-path resource name is
 * the context attribute ICON_URL. Without that attribute or resource the content stands alone.
 */
public abstract class PictureWizardPanel extends WizardPanel
{
    public PictureWizardPanel()
    {
        super();
    }

    protected void layoutPage()
    {
        String path = (String)wizardContext.getAttribute("ICON_URL");
        // Nothing is added when there is no attribute or no icon is returned.
        ImageIcon icon = (path == null) ? null : GeneralUtils.getIcon(path);
        if (icon != null)
        {
            JLabel picture = new JLabel(icon);
            picture.setVerticalAlignment(JLabel.TOP);
            // The empty border leaves 8 pixels between the picture and the content.
            picture.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
            add(picture, BorderLayout.WEST);
        }
        // The base layout puts the content in the centre of the BorderLayout set up by
        // WizardPanel, so the picture keeps the west edge.
        super.layoutPage();
    }
}
