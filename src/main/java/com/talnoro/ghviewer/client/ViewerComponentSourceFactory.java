/*
 * Saves the workspace's component sources to a Config tree and rebuilds them from it. saveState
 * writes one Dataset child per registered source, tagged with the source's type. restoreState
 * walks those children and passes each to X_createComponentSource, which picks a concrete class by
 * that type string; the result goes to addComponentSource. Problems are shown as Swing message
 * dialogs on the parent, and a ConfigException or permission failure on one entry does not stop
 * the others from loading.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.client.alerts.AlertComponentSource;
import com.talnoro.ghviewer.client.browser.Browser;
import com.talnoro.ghviewer.client.categorychart.BarChartSource;
import com.talnoro.ghviewer.client.ems.EMSServerSummary;
import com.talnoro.ghviewer.client.mrv.MRVDataStore;
import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.client.rawdata.RawDataTable;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;
import com.talnoro.ghviewer.client.rvhi.RVSummary;
import com.talnoro.ghviewer.client.systemview.EMSSystemView;
import com.talnoro.ghviewer.client.systemview.RVSystemView;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class ViewerComponentSourceFactory extends ObjectFactoryMgr {
	/**
	 * Key under which each saved dataset records its type; restore reads the same key to choose
	 * the class to build.
	 */
	private static final String CONFIG_TYPE = "type";
	
	/**
	 * Child name used for every saved source; restoreState only reads children with this name.
	 */
	private static final String CONFIG_DATASET = "Dataset";

    public ViewerComponentSourceFactory(Component parent) {
		super(parent);
	}

	public void saveState(Config p_datasets) {
    	ComponentSource cs;
    	Config csCfg;
    	Iterator itr = getComponentSources().values().iterator();
    	while(itr.hasNext()) {
    		cs = (ComponentSource) itr.next();
    		csCfg = p_datasets.createNew(CONFIG_DATASET);
    		// The type is written beside the source's own state so it can be read back; an alerts
    		// source writes "AlertsTable", which matches its branch in X_createComponentSource.
    		csCfg.setString(CONFIG_TYPE, cs.getType());
    		cs.saveState(csCfg);
	    	p_datasets.addChild(csCfg);
    	}
	}
	
    public void restoreState(Config p_datasetCfg) {
        //parse config, create datasets
        Iterator itr = p_datasetCfg.getChildrenWithName_iterator(CONFIG_DATASET);
        Config dataset;
        
        while(itr.hasNext()) {
        	dataset = (Config) itr.next();
        	
        	// Each dataset is built in its own try, so a ConfigException shows a dialog for that
        	// entry and the loop goes on with the next one.
        	try {
        		addComponentSource(X_createComponentSource(dataset));
        	} catch (ConfigException e) {
        		JOptionPane.showMessageDialog(getParent(), "Failed to create display component - " + e.getMessage(), "Failed to create workspace component", JOptionPane.ERROR_MESSAGE);
        	}
        }	
    }

    private ComponentSource X_createComponentSource(Config p_datasetCfg) throws ConfigException {
    	ComponentSource cs;
    	
    	// The type must equal what the source's getType returned at save time; a value no branch
    	// matches falls through to the last branch and yields null.
    	String type = p_datasetCfg.getString(CONFIG_TYPE);
        if(type.equals("MRVDataset")) {
            MRVDataStore mrv = new MRVDataStore(p_datasetCfg);
            // Failing to get the pool or start the store does not abort the restore: the store is
            // kept but marked disabled, with the exception text in its message.
            try { 
            	IViewerDbConnectionPool pool = GHViewerClient.INSTANCE.getDbConnectionPool(mrv.getDatabaseId());
            	mrv.start(pool);
            } catch (Exception e) {
            	mrv.setDisabled(true);
            	mrv.setDisabledMessage("Table is disabled. " + e.getMessage());
            }
            cs = mrv;
        } else if(type.equals("TimeBasedDataset")) {
            TimeBasedDataset tds = new TimeBasedDataset(p_datasetCfg);
            
            DataStore dStore = tds.getDataStore();
            
            // Reserving the view and both init steps share one try, so a failure in any of them
            // skips the later ones and disables the chart instead of dropping it.
            try {
            	dStore.reserveDataView(tds);
                tds.initFilterIndexes();
                tds.initGroupedSeries(tds.getGroupCounters());
            }  catch (Exception e) {
               	tds.setDisabled(true);
               	tds.setDisabledMessage("Chart is disabled. " + e.getMessage());
            }
        	cs = tds;
        } else if(type.equals("AlertsTable")) {
        	// This constructor checks database permissions; on DBPermissionException the user is
        	// told why and null is returned instead of a source.
        	try {
        		cs = new AlertComponentSource(p_datasetCfg);
        	} catch (DBPermissionException e) {
        		JOptionPane.showMessageDialog(getParent(), e.getMessage(), "Database Permissions Required",JOptionPane.INFORMATION_MESSAGE);
        		return null;
        	}
        } else if(type.equals(DatasetTypeConstants.RULES_EDITOR)) {
        	try {
        		// Same permission handling as the alerts table: an information dialog, then null.
        		cs = new GHRulesEditor(p_datasetCfg);
        	} catch (DBPermissionException e) {
        		JOptionPane.showMessageDialog(getParent(), e.getMessage(), "Database Permissions Required",JOptionPane.INFORMATION_MESSAGE);
        		return null;
        	}
        } else if (type.equals("Browser")) {
        	cs = new Browser(p_datasetCfg);
        } else if (type.equals("EMS System View")) {
        	cs = new EMSSystemView(p_datasetCfg);
        } else if (type.equals("RVHI System View")) {
        	cs = new RVSystemView(p_datasetCfg);
        } else if (type.equals("RVSummary")) {
        	cs = new RVSummary(p_datasetCfg);
        } else if (type.equals("EMSServerSummary")) {
        	cs = new EMSServerSummary(p_datasetCfg);
        } else if (type.equals("Raw Data Table")) {
        	cs = new RawDataTable(p_datasetCfg);
        } else if (type.equals("TopNChart")) {
        	BarChartSource bcs = new BarChartSource(p_datasetCfg);
        	// As in the MRV branch, a start failure keeps the chart but disables it and shows the
        	// exception text.
        	try { 
            	bcs.start();
            } catch (Exception e) {
            	bcs.setDisabled(true);
            	bcs.setDisabledMessage("Chart is disabled. " + e.getMessage());
            }
        	cs = bcs;
        } else {
        	// Unknown types give null, the same result as a permission failure above.
        	cs= null;
        }
        
        return cs;
    }


}
