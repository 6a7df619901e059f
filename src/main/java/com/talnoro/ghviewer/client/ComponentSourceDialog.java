/*
 * Shows one component, built by a component source, for the database profile chosen in a combo
 * box. Choosing a profile builds a new source from the registry's server instance and connection
 * pool, then asks it for a component of the dialog's type and places it in the holder panel. Any
 * earlier component is handed back to its old source first. Closing lets the source veto, and
 * disposing hands the shown component back.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.client.alerts.AlertComponentSource;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.client.rules.gui.GHRulesEditor;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * This dialog displays a component which has been constructed by a ComponentSource
 * for the selected database profile
 *
 */
public class ComponentSourceDialog extends JDialog implements ActionListener {
	
	/**
	 * This is the placeholder entry; the code matches it by reference against this constant, not
	 * by string content.
	 */
	private static final String SELECT_SERVER_INSTANCE = "Select Database...";
	private static final String CMD_ACTION_CLOSE = "close";
	private static final String CMD_ACTION_SELECT = "select";

	private JButton m_btnClose = new JButton("Close");
	private JComboBox m_comServerInstance = new JComboBox();

	private JPanel m_componentHolder;
	private DBProfileRegistry m_dbProfileRegistry;

	/**
	 * The selection starts as the placeholder, so the first real selection removes that entry from
	 * the combo box.
	 */
	private String m_selectedProfile = SELECT_SERVER_INSTANCE;
	private ComponentSource m_componentSource;
	private Component m_displayComponent;

	/**
	 * This is both the dialog title and the type passed to the source; only "Rules Editor" and
	 * "Alerts Table", matched case-insensitively, produce a source.
	 */
	private String m_componentType;

	// ============================================================================
	//Construction
	// ============================================================================
	public static ComponentSourceDialog createComponentDialog( Component p_alignComponent, String p_componentType,
			DBProfileRegistry p_dbProfileRegistry, boolean p_isModal )
	{
		// The owning frame is taken from the align component so that the dialog can be centred
		// over it.
		Frame frame = JOptionPane.getFrameForComponent( p_alignComponent );
		ComponentSourceDialog dialog = new ComponentSourceDialog(frame, p_componentType, p_dbProfileRegistry, p_isModal);
		GeneralGUIUtils.centreOnParent( dialog, frame );
		return dialog;
	}
	
	private ComponentSourceDialog(Frame p_frame,String p_componentType, DBProfileRegistry p_dbProfileRegistry, boolean p_isModal) {
		super(p_frame, p_componentType, p_isModal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		m_componentType = p_componentType;
		m_dbProfileRegistry = p_dbProfileRegistry;
		// Panel items must come first because they register this dialog as the combo's listener
		// and create the holder panel, both of which the selection made during enumeration needs.
		X_createPanelItems();
		X_enumerateServerInstances();
	}

	
	private void X_enumerateServerInstances() {
		m_comServerInstance.removeAllItems();
		
		Set<String> names = m_dbProfileRegistry.getProfileNames();
		// The placeholder is offered only when there is not exactly one profile and nothing has
		// been chosen yet; with a single profile, that profile is listed alone.
		if ((names.size() != 1) && (m_selectedProfile == SELECT_SERVER_INSTANCE))
		{
			m_comServerInstance.addItem(SELECT_SERVER_INSTANCE);
		}
		
		for(String name: names)
		{
			m_comServerInstance.addItem(name);
		}
		
		String activeProfile = m_dbProfileRegistry.getActiveProfile();
		// Selecting an item fires the combo's action event, so this runs actionPerformed and loads
		// the component for the active profile, or for the first entry.
		if (activeProfile != null)
			m_comServerInstance.setSelectedItem(activeProfile);
		else
			m_comServerInstance.setSelectedIndex(0);
	}

	// =============================================================================================================
	//event handling
	// =============================================================================================================
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase(CMD_ACTION_CLOSE)) {
			boolean disposeDialog = true;

			if (m_componentSource != null)
			{
				// The source must implement ComponentSourceDialogItem or this cast throws; the
				// source can block the close by returning false.
				disposeDialog = ((ComponentSourceDialogItem )m_componentSource ).onValidateCloseDialog();
			}

			if (disposeDialog)
				dispose();
		}
		else if (e.getActionCommand().equalsIgnoreCase(CMD_ACTION_SELECT)) {
			String selectedServer = (String)m_comServerInstance.getSelectedItem();
			X_serverInstanceSelected(selectedServer);
		}

	}
	
	@Override
	public void dispose() {
		super.dispose();
		// This runs for the Close button and also for the window close, since DISPOSE_ON_CLOSE
		// calls dispose, so the source gets its component back either way.
		X_returnComponent();
	}
	
	
	//=============================================================================================================
	//Private methods
	// =============================================================================================================
	private void X_serverInstanceSelected(String p_selectedServer) {
		//if there is no change then there is nothing to do
		if (p_selectedServer == m_selectedProfile)
			return;

		if (p_selectedServer == SELECT_SERVER_INSTANCE)
			return;

		// The placeholder is removed once the first real profile is chosen, so it cannot be picked
		// again.
		if (m_selectedProfile == SELECT_SERVER_INSTANCE)
		{
			m_comServerInstance.removeItem(SELECT_SERVER_INSTANCE);
		}

		m_selectedProfile = p_selectedServer;
		X_replaceComponentSource();
	}


	private void X_replaceComponentSource()
	{
		if (m_displayComponent != null)
		{
			//This version of the dialog is being used to display a single component which is supplied by the component source
			//return the component to the source and remove it from the dialog.
			X_returnComponent();
			m_componentHolder.remove( m_displayComponent );
		}

		// If no source can be built, the holder stays empty, and closing then skips both the veto
		// and the return.
		m_componentSource = X_createComponentSource();
		if (m_componentSource != null) {
			//ask the component source to create an object of the given type
			m_displayComponent = m_componentSource.createObject( m_componentType, null );
			if (m_displayComponent != null) {
				m_componentHolder.add( m_displayComponent, BorderLayout.CENTER );
				m_componentHolder.validate();
			}
		}
	}

	private void X_createPanelItems() {
		m_btnClose.setActionCommand(CMD_ACTION_CLOSE);
		m_btnClose.addActionListener(this);

		m_comServerInstance.setActionCommand(CMD_ACTION_SELECT);
		m_comServerInstance.addActionListener(this);
		m_comServerInstance.setPreferredSize(new Dimension(200, 5));

		m_componentHolder = new JPanel(new BorderLayout());
		m_componentHolder.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		// The columns are the label, a 5-pixel gap, the combo, stretching space and the button.
		// The rows are the component area, a 10-pixel gap and the control row; "0,0,4,0" spans the
		// holder across all five columns of the first row.
		double[][] size = {{TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
						   {TableLayout.FILL, 10, TableLayout.PREFERRED}};
		JPanel main = new JPanel(new TableLayout(size));
		main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		main.add(m_componentHolder, "0,0,4,0");
		main.add(new JLabel("Database"), "0,2");
		main.add(m_comServerInstance, "2,2");
		main.add(m_btnClose, "4,2");

		getContentPane().add(main);
		pack();
		// The fixed 600 by 400 size replaces the packed size.
		setSize(600, 400);
	}

	/**
	 * Create the component source
	 */
	private ComponentSource X_createComponentSource() {
		ComponentSource componentSource = null;

		ServerInstance si = m_dbProfileRegistry.getServerInstance(m_selectedProfile);
		IDbConnectionPool dbPool = m_dbProfileRegistry.getDbPool(m_selectedProfile);
		// Either a server instance or a pool is enough to try building a source; with neither,
		// null is returned.
		if ( ( si != null ) || ( dbPool != null ) )
		{
			try
			{
				if (m_componentType.equalsIgnoreCase("Rules Editor")) {
					componentSource = new GHRulesEditor("Rule Editor", dbPool, si);
				}
				else if (m_componentType.equalsIgnoreCase("Alerts Table")) {
					componentSource = new AlertComponentSource("Alert Table", dbPool);
				}
			}
			catch( DBPermissionException e )
			{
				// A permission failure is shown as an information message and null is returned,
				// which leaves the dialog empty.
				JOptionPane.showMessageDialog(this, e.getMessage(), "Database Permissions Required",
				                JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		return componentSource;
	}

	private void X_returnComponent()
	{
		if ( (m_componentSource != null) && (m_displayComponent != null) )
		{
			m_componentSource.returnObject(m_componentType, m_displayComponent);
		}
	}
}
