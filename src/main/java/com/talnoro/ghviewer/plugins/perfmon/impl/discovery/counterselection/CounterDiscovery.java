/*
 * Shows an "add counter" dialog around a CounterDiscoverView and reports chosen counters through a
 * callback. The OK button is relabelled with the add message, and pressing it passes the view's
 * current CounterElement to the callback. The cancel button is relabelled with the done message.
 * The OK button's enabled state follows the view's "valid_state" events and is set once more
 * explicitly before the dialog is shown.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.GHGenericDialog;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.talnoro.utils.genericGUI.ScreenProportion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

public final class CounterDiscovery {

    private CounterDiscovery() {
    }

    /**
     * The order of steps matters. The valid_state listener is attached before setDefaultMachine,
     * so state changes caused by loading the machine's objects update the OK button. The explicit
     * setEnabled afterwards covers the case where no event fired. setVisible comes last, so the
     * dialog appears fully built.
     */
    public static void discover(Window parent, final IComponentFactory factory, final CounterDiscoveryCallback callback, String defaultMachine) {
        final CounterDiscoverView view = new CounterDiscoverView(parent, factory);
        view.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        final GHGenericDialog d = new GHGenericDialog(parent, GHMessages.CounterDiscovery_addCounter, 0, true) {
            @Override
            protected void onOK() {
                CounterElement e = view.getCounterElement();
                if (e != null) {
                    callback.userSelected(e);
                }
            }
        };
        view.addPropertyChangeListener("valid_state", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                d.getOKButton().setEnabled(view.validState());
            }
        });

        d.setOKButtonString(GHMessages.CounterDiscovery_add);
        // Only the first character of each mnemonic message is used as the key.
        d.setOKButtonMnemonic(GHMessages.CounterDiscovery_add_mnemonic.charAt(0));
        d.setCancelButtonString(GHMessages.CounterDiscovery_done);
        d.setCancelButtonMnemonic(GHMessages.CounterDiscovery_done_mnemonic.charAt(0));

        d.add(X_createBanner(), BorderLayout.NORTH);
        d.add(view, BorderLayout.CENTER);
        d.pack();
        // Sizing after pack replaces the packed size with half the screen in each direction.
        // Centring comes after sizing so that it uses the final size.
        GeneralGUIUtils.setWindowSize(d, ScreenProportion.HALF, ScreenProportion.HALF);
        GeneralGUIUtils.centreOnParent(d, parent);

        view.setDefaultMachine(defaultMachine);

        d.getOKButton().setEnabled(view.validState());

        d.setVisible(true);
    }

    private static Component X_createBanner() {
        final BannerPanel.BannerBuilder builder = new BannerPanel.BannerBuilder();
        builder.title(GHMessages.CounterDiscovery_instruction);
        builder.text(GHMessages.CounterDiscovery_firstSelect);
        return builder.build();
    }

    /**
     * Called from onOK with the element built at the moment the add button is pressed, once per
     * press.
     */
    public interface CounterDiscoveryCallback {
        void userSelected(CounterElement element);
    }
}
