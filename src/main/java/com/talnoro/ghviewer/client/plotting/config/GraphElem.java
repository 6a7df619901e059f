/*
 * Root node of the graph-configuration tree. Each child it generates is a ChartElem named "Chart"
 * that shares the same SupportedSeries. saveState adds a GraphElem element to the given Config and
 * writes the name and one child Config per chart beneath it. restoreState reads that same inner
 * element back, so the caller must pass the outer Config to both. m_initialised becomes true the
 * first time generateNewChildNode runs.
 */
package com.talnoro.ghviewer.client.plotting.config;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.ImageLoader;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SeriesDescItem;
import com.talnoro.ghviewer.client.SupportedSeries;
import com.talnoro.treemodel.DefaultGUINode;
import com.talnoro.treemodel.DefaultGUITree;
import com.talnoro.utils.genericGUI.GHJFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree node representing a GHT TimeChart configuration.
 *
 */
public class GraphElem extends DefaultGUINode {
	/**
	 * Type tags for the four node kinds; each node class passes the same literal to setType.
	 */
	public final static String GRAPH = "GRAPH";
	public final static String CHART = "CHART";
	public final static String AXIS = "AXIS";
	public final static String SERIES = "SERIES";
	private final SupportedSeries m_suppSeries;

	/**
	 * Stays false until generateNewChildNode runs; charts attached directly with addChild, as in
	 * main, do not set it.
	 */
	private boolean m_initialised = false;

	public GraphElem(String name, SupportedSeries suppSeries) {
		m_suppSeries = suppSeries;
		setIcon(ImageLoader.GRAPH_ICON);
		setName(name);
		X_setupNode();
	}

	private void X_setupNode() {
		setTreeCellEditor(new DefaultTreeCellEditor(getTree(), new DefaultTreeCellRenderer(), new DefaultCellEditor(new JTextField())));
		setEditor(null);
		setType("GRAPH");
	}
	/**
	 * Set the user object of the node.
	 *
	 * @param obj
	 *            The user object of the node.
	 */
	@Override
	public void setUserObject(Object obj) {
		// Tree editing hands back the edited value here, and it becomes the graph's name; the cast
		// assumes a String.
		setName((String) obj);
	}

	protected DefaultGUINode generateNewChildNode() {
		DefaultGUINode chart = new ChartElem("Chart", m_suppSeries);
		// Set on every generated chart, whether the chart comes from a restore or from a new
		// addition.
		m_initialised = true;

		return chart;
	}

	public boolean isInitialised() {
		return m_initialised;
	}

	@Override
	protected void setupAsRootNode(){
		// This override turns on add, edit, collapse and expand-all for the root; it does not turn
		// on delete or move.
		super.setupAsRootNode();

		setFunctionFlag (FUNCTION_ADD_CHILD, true);
  	setFunctionActiveFlag (FUNCTION_ADD_CHILD, true);

  	setFunctionFlag (FUNCTION_EDIT, true);
  	setFunctionActiveFlag (FUNCTION_EDIT, true);

  	setFunctionFlag (FUNCTION_COLLAPSE, true);
  	setFunctionActiveFlag (FUNCTION_COLLAPSE, true);

  	setFunctionFlag (FUNCTION_EXPAND_ALL, true);
  	setFunctionActiveFlag (FUNCTION_EXPAND_ALL, true);

	}


	@Override
	@SuppressWarnings("unchecked")
	public Config saveState(Config config) {
		// Unlike ChartElem, which names the Config it is given, this nests a new GraphElem element
		// inside it; in ConfiguratorDialog the outer root is also named GraphElem, so the saved
		// XML has two nested GraphElem elements.
		Config cfg = config.createNew("GraphElem");
		cfg.setString("name", getName());
		config.addChild(cfg);
//	child is ChartElem
		if (children == null) return null;

		Iterator it = children.iterator();
		while(it.hasNext()) {
			// Each chart fills its own fresh Config, which is attached under the inner element in
			// tree order.
			Config c = cfg.createNew();
			((DefaultGUINode) it.next()).saveState(c);
			cfg.addChild(c);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(Config config) throws ConfigException {
		// Expects the layout saveState writes: an element named GraphElem directly inside the
		// given config.
		Config cfg = config.getChild("GraphElem");
		// Falls back to the current name when the saved element has no "name" attribute.
		setName(cfg.getString("name", getName()));
		Iterator it = cfg.getChildren_iterator();
		DefaultGUINode node;
		while(it.hasNext()) {
			Config c = (Config)it.next();
			// Each child Config becomes a new chart, which also sets m_initialised.
			node = generateNewChildNode();
			node.restoreState(c);
			addChild(node);
		}
		expandAll();
	}

	public static void main(String[] argv) {
		String laf = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(laf);
		} catch (Exception e) {
			e.printStackTrace();
		}

		class S implements SupportedSeries {
			HashMap SERIES = new HashMap();
			public S(){
				SubSourceId ssID = new SubSourceId(new SubCoreDetail("rvhi", "rvhi", "rvhi", "rvhi", null));
				SERIES.put("bs", new SeriesDesc("bs", "Bytes Sent", ssID, "1", null, null));
				SERIES.put("br", new SeriesDesc("br", "Bytes Recvd", ssID, "1", null, null));
				SERIES.put("ps", new SeriesDesc("ps", "Packets Sent", ssID, "1", null, null));
				SERIES.put("pr", new SeriesDesc("pr", "Packets Recvd", ssID, "1", null, null));
				SERIES.put("mr", new SeriesDesc("mr", "Msgs Recvd", ssID, "1", null, null));
				SERIES.put("ms", new SeriesDesc("ms", "Msgs Sent", ssID, "1", null, null));
				SERIES.put("rx", new SeriesDesc("rx", "Retrans", ssID, "1", null, null));
				SERIES.put("mp", new SeriesDesc("mp", "Missed Pkts", ssID, "1", null, null));
			}
			@Override
			public Collection getSupportedSeries() {
				// The series are offered as SeriesDescItem, as a dataset offers them.
				ArrayList items = new ArrayList();
				for (Iterator it = SERIES.values().iterator(); it.hasNext(); )
					items.add(new SeriesDescItem((SeriesDesc) it.next()));
				return items;
			}

			@Override
			public SeriesDesc getSeriesDescriptor(String name, String group, String ds, String subSourceID) {
				// Looks up by name alone; unknown names return null.
				return (SeriesDesc)SERIES.get(name);
			}
		}

	    S s = new S();

	    final GraphElem graph = new GraphElem("MyGraph", s);

	    ChartElem chart = new ChartElem("Chart 1", s);
	    // The axis name is given explicitly here rather than chosen when the node is set up.
	    AxisElem axis = new AxisElem(AxisElem.PRIMARY, s);
	    SeriesDesc desc = s.getSeriesDescriptor("bs", null, null, null);
	    SeriesElem series = new SeriesElem(desc, s);

	    // Series are attached directly with addChild, so generateNewChildNode is bypassed and
	    // isInitialised stays false.
	    axis.addChild(series);
		desc = s.getSeriesDescriptor("mp", null, null, null);
		series = new SeriesElem(desc, s);
	    axis.addChild(series);
	    chart.addChild(axis);
	    graph.addChild(chart);

	    DefaultGUITree tree = new DefaultGUITree(graph, new JFrame());
	    tree.setShowsRootHandles(true);
		tree.setCanCollapseTree(true);
	    GHJFrame frame = new GHJFrame("GraphElem", "Test");
	    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	    frame.getContentPane().add(tree);

	    frame.addWindowListener(new WindowAdapter() {
	    	@Override
	    	public void windowClosed(WindowEvent e) {
				SimpleXMLConfig newCfg = new SimpleXMLConfig();

				// Prints the tree's XML on close to show the saved layout.
				graph.saveState(newCfg);
				System.out.println(newCfg.saveToStringBuffer().toString());
			}
		});
	    frame.setVisible(true);

	}
}
