/*
 * Shows a dialog in which one counter element's path is edited as separate parts, and writes the
 * result back to that element. edit builds a CounterPathEditorPanel and shows the dialog. If the
 * dialog was not cancelled, it sets the new path and marks the element as not validated. Any
 * exception, including one from parsing the existing path, is shown as a warning instead of
 * propagating.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.GHGenericDialog;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;

/**
 * Editor for adjusting counter paths in the counter discovery view.
 */
final class CounterPathEditor {

    private CounterPathEditor() {
        super();
    }

    public static void edit(final Window parent, final IComponentFactory factory, final CounterElement e) {
        try {
            CounterPathEditorPanel panel = new CounterPathEditorPanel(factory, e);
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            GHGenericDialog d = new GHGenericDialog(parent, GHMessages.CounterPathEditor_editCounterPath, 0, true);

            d.add(createBanner(), BorderLayout.NORTH);
            d.add(panel, BorderLayout.CENTER);

            d.pack();
            GeneralGUIUtils.centreOnParent(d, parent);
            d.setVisible(true);

            if (!d.wasCancelled()) {
                String path = panel.getPath();
                e.setPath(path);

                // If the new path was applied, reset the validation state to
                // not validated
                if (e.getPath().equalsIgnoreCase(path)) {
                    e.setValid(CounterElement.ValidState.NotValidated);
                }
            }

        }
        catch (Exception ex) {
            GeneralGUIUtils.showWarning(ex, parent);
        }
    }

    private static Component createBanner() {
        BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
        b.title(GHMessages.CounterPathEditor_instruction);
        b.text(GHMessages.CounterPathEditor_editSegment);
        return b.build();
    }

}
