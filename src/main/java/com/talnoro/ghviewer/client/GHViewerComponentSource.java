/*
 * A ComponentSource that also exchanges its settings with a WizardContext in both directions,
 * where either direction may throw ConfigException, and names the WizardPanel on which a wizard
 * starts.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.wizard.WizardContext;

public interface GHViewerComponentSource extends ComponentSource {

    public void getWizardContext(WizardContext context, GHViewerClient client) throws ConfigException;
    public void setFromWizardContext(WizardContext context, GHViewerClient client) throws ConfigException;
    public WizardPanel getStartWizardPanel();
}
