/*
 * Starts the viewer's desktop configuration window by subclassing a library configurator, passing
 * a title, a version string, an icon resource path, a name and a flag. It overrides two hooks: the
 * plugin folder name and an application properties panel with tester components hidden.
 */
package com.talnoro.ghviewer;

import com.talnoro.a3.a3utils.configurator.LibraryConfig;
import com.talnoro.a3.a3utils.configurator.gui.AppPropertiesPanel;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Configurator extends com.talnoro.a3.a3utils.configurator.gui.Configurator {

	public static void main(String[] a_args) {
		// A failure to apply the platform look and feel is ignored, so the window still opens with
		// the default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}

		try {
			new Configurator().setVisible(true);
		} catch (Exception ex) {
			// Any failure to construct or show the window is reported in an error dialog, and the
			// process then exits with status 0.
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Configurator Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	public Configurator() throws IllegalArgumentException {
		super("GH Viewer",
		"4.2",
		"com/talnoro/ghviewer/client/images/ghviewer_icon.gif",
		"ghViewer",
		true
		);
	}

	@Override
	protected String getPluginDirectoryName() {
		return "plugins";
	}

	@Override
	public AppPropertiesPanel getAppPropertiesPanel(LibraryConfig libConfig) {
		return new AppPropertiesPanel(libConfig.getApplicationConfig()) {
			@Override
			public boolean hideTesterComponents() {
				return true;
			}
		};
	}
}
