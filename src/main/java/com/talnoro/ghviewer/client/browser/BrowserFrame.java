/*
 * Window that lets the user pick a database profile and shows a Browser for it. The
 * MapSelectorPanel reports selection changes to propertyChange. That method returns the shown
 * component to its Browser, removes it, then creates a new Browser for the chosen pool and places
 * its component in the centre. With exactly one profile, that profile is selected during
 * construction; with more, the selector gets a "Select Database..." prompt. The Close action and
 * the window's close button both go through dispose, which also returns the current browser
 * component.
 */
package com.talnoro.ghviewer.client.browser;

import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.genericGUI.GHJFrame;
import com.talnoro.utils.genericGUI.MapSelectorPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Frame holding object browser.
 *
 */
public class BrowserFrame extends GHJFrame implements PropertyChangeListener
{
    private final int               m_currentSelection          = -1;
    private final JPanel            m_mainPane;
    private Map                     m_dbPools;
    /**
     * Component currently shown in the centre of m_mainPane; null until the first selection.
     */
    private Component               m_browserComponent;

    /**
     * The Browser that created m_browserComponent, kept so the component goes back to the same
     * source.
     */
    ComponentSource                 m_currentBrowserSource      = null;

    /**
     * Shared by the File menu item and the Close button.
     */
    private final AbstractAction    m_closeAction = new AbstractAction("Close")
        {
            @Override
            public void actionPerformed(final ActionEvent evt)
            {
                dispose();
            }
        };

    /**
     * Constructor.
     * 
     * @param p_dbProfileReg
     * @param viewerClient
	 */
    public BrowserFrame(final DBProfileRegistry p_dbProfileReg, final GHViewerClient viewerClient)
    {
        super("com.talnoro.ghviewer.objectbrowser", "Object Browser");
        setIconImage(GHViewerClient.s_mainWindow.getIconImage());
        // DISPOSE_ON_CLOSE sends the window's close button through the overridden dispose, so it
        // gets the same cleanup as the Close action.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        String selectText = null;
        // With one profile or none, selectText stays null and no prompt text is passed.
        if(p_dbProfileReg.getNumberProfiles() > 1)
        {
            selectText = "Select Database...";
        }
        
        final MapSelectorPanel msp = new MapSelectorPanel(p_dbProfileReg.getProfiles(), "Database", selectText);       
        // Registered for the selected-value property only, so propertyChange receives only that
        // property's events.
        msp.addPropertyChangeListener(MapSelectorPanel.SELECTED_VALUE_CHANGED_PROP, this);

        m_mainPane = new JPanel(new BorderLayout());

        // Set up the content pane
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        contentPane.add(m_mainPane, BorderLayout.CENTER);

        final JMenuBar menuBar = new JMenuBar();

        // add the File menu
        final JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        fileMenu.add(m_closeAction);

        menuBar.add(fileMenu);

        contentPane.add(menuBar, BorderLayout.NORTH);

        // Create the bottom panel (database selector, close button)
        final double[] columns = new double[] { 5, // 0
                TableLayout.PREFERRED, // 1
                TableLayout.FILL, // 2
                5, // 3
                TableLayout.PREFERRED // 4
        };

        final double[] rows = new double[] { TableLayout.PREFERRED };

        // Columns: a 5-pixel margin, the selector at its preferred width, a filling gap, a 5-pixel
        // gap and the Close button. The single row is at preferred height.
        final TableLayout tl = new TableLayout(columns, rows);
        final JPanel bottomPanel = new JPanel(tl);

        // TableLayout reads "1,0" as column 1, row 0.
        bottomPanel.add(msp, "1,0");

        final JButton closeButton = new JButton("Close");
        closeButton.addActionListener(m_closeAction);

        bottomPanel.add(closeButton, "4,0");

        bottomPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        m_mainPane.add(bottomPanel, BorderLayout.SOUTH);
        
        // Comes after this frame is registered as listener, so any selection event it causes
        // reaches propertyChange.
        if(p_dbProfileReg.getNumberProfiles() == 1)
        {
            msp.setSelectedIndex(0);
        }
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // A null entry is ignored and the current browser stays on screen.
        MapSelectorPanel.Entry entry = (MapSelectorPanel.Entry)evt.getNewValue();
        if (entry != null)
        {
            if(m_browserComponent != null)
            {
                // before switching away from the currently using Browser...
                // 1- return m_browserComponent back to whom it came from.
                // 2- remove m_browserComponent from this JFrame's layout.
                X_returnBrowserComponent();
                // The component is returned first, which disposes its SuperComponent, and only
                // then removed from the layout.
                m_mainPane.remove(m_browserComponent);
            }

            // create a global reference of the ComponentSource so that it may be returned later.
            m_currentBrowserSource = new Browser("", (DbConnectionPool)entry.getValue());
            // get browser component reference.
            m_browserComponent = m_currentBrowserSource.createObject(Browser.BROWSER, null);
            // add to this JFrame's layout, and set the browser frame's title.
            m_mainPane.add(m_browserComponent ,BorderLayout.CENTER);
            // The profile's key becomes the window title prefix.
            setTitle(entry.getKey() + " - Object Browser");

            // Lays the pane out again after the centre component was swapped.
            validate();
        }
    }
    
	public int getDefaultHeight()
	{
	    return 300;
	}

	public int getDefaultWidth()
	{
	    return 400;
	}
	
	@Override
	public void dispose()
	{
	    super.dispose();
	    // Runs after the window is released; it does nothing if no database was ever selected.
	    X_returnBrowserComponent();
	}

    private void X_returnBrowserComponent()
    {
        // Null until the first selection.
        if(m_currentBrowserSource != null)
        {
            m_currentBrowserSource.returnObject(Browser.BROWSER, m_browserComponent);
        }
    }
}
