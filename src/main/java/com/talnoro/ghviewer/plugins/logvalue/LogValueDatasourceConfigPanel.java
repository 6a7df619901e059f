/*
 * Configuration panel with nothing to configure: it shows a single message label and neither reads
 * nor writes any Config. The panel itself is the component returned, so buildPanel must run before
 * it shows the label.
 */
package com.talnoro.ghviewer.plugins.logvalue;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements the ghviewer configuration panel for the Log Value measurement.
 */
public class LogValueDatasourceConfigPanel extends JPanel implements IDatasourceConfigPanel{

	/** {@inheritDoc} */
    @Override
    public void restoreState( Config p_config ) throws ConfigException
    {
    }


	/** {@inheritDoc} */
    @Override
    public void saveToConfig( Config p_config )
    {
    }

	/** {@inheritDoc} */
    @Override
    public JPanel getPanel()
    {
        return this;
    }
    
	@Override
	public JPanel getPanel(String changeProperty) {
		// The change property is ignored; both getPanel forms return this same instance.
		return getPanel();
	}

	/** {@inheritDoc} */
    @Override
    public void buildPanel(Component parent, IComponentFactory componentFactory) 
    {
        this.add( new JLabel( GHMessages.LogValueDatasourceConfigPanel_thisPluginWillBeNotNeed ) );
    }

	/** {@inheritDoc} */
	@Override
	public String getConfigSummary(Config config) throws ConfigException {
		// No summary is produced for any config.
		return null;
	}
}
