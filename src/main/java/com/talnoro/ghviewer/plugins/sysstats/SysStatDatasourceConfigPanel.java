/*
 * Builds the Swing panel that edits the system-statistics datasource settings: a query-interval
 * field, plus a process section where the user either monitors all processes or keeps a list of
 * process names in a one-column table. buildPanel must run before any other instance method,
 * because it creates m_configPanel, m_interval and m_group, which restoreState, getPanel(String)
 * and X_changeMode use. restoreState copies a Config into the widgets, and saveToConfig writes
 * them back: the interval and all-processes flag become attributes, and each non-empty table row
 * becomes a child Config holding a "name" key. Button and radio clicks all come through
 * actionPerformed, which opens the editor dialog, removes a row or switches mode. getPanel(String)
 * can also wire listeners that report every edit as a property change on the panel.
 */
package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.ComponentFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHGenericDialog;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.talnoro.utils.genericGUI.table.JTableUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class SysStatDatasourceConfigPanel implements IDatasourceConfigPanel, ActionListener {

    public static final String CONFIG_TEXT_AREA = "textArea"; //$NON-NLS-1$
    public static final String CONFIG_INTERVAL = "interval"; //$NON-NLS-1$
    public static final String CONFIG_ALL_PROCESSES = "allProcesses"; //$NON-NLS-1$
    public static final String CONFIG_HOSTNAME = "hostname"; //$NON-NLS-1$
    public static final String CONFIG_SAMPLE = "sampleInterval"; //$NON-NLS-1$

    private JPanel          m_configPanel;
    private GHTextComponent m_interval;
    private final JButton        m_jbNew = new JButton(GHMessages.SysStatDatasourceConfigPanel_add);
    private final JButton        m_jbDelete = new JButton(GHMessages.SysStatDatasourceConfigPanel_delete);
    private final JButton        m_jbEdit = new JButton(GHMessages.SysStatDatasourceConfigPanel_edit);
    private final JRadioButton   m_all = new JRadioButton(GHMessages.SysStatDatasourceConfigPanel_monitorAllProcess);
    private final JRadioButton   m_specific = new JRadioButton(GHMessages.SysStatDatasourceConfigPanel_monitorASetOfProcess);
    /**
     * Holds the radio row, the process table and the Add/Edit/Delete buttons; X_addProcessPanel
     * places it in the center of m_configPanel.
     */
    private final JPanel         m_processes = new JPanel();
    private final JTable         m_processList = new JTable();

    private IComponentFactory m_componentFactory;
    /**
     * Name of the property fired on m_configPanel whenever a value changes; while it is null,
     * getPanel(String) adds no listeners and nothing is fired.
     */
    private String                  m_changeProperty;
    private ButtonGroup       m_group;

    public void buildPanel( Component p_ownerFrame, IComponentFactory p_componentFactory ) {
        // Kept because every ProcessEditorPanel built later takes its text field from this
        // factory.
        m_componentFactory = p_componentFactory;

        m_configPanel = new JPanel();
        m_configPanel.setLayout(new BorderLayout());
        m_configPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        m_interval = m_componentFactory.getTextComponentFactory().createIntegerTextField();
        m_interval.asComponent().setToolTipText( GHMessages.SysStatDatasourceConfigPanel_specifyHowOftenSystemStatistics );
        m_interval.asComponent().setName( GHMessages.SysStatDatasourceConfigPanel_qureyInterval );
        m_interval.asComponent().setPreferredSize( new Dimension(100, 20) );
        JPanel general = ComponentFactory.createIntervalPanel( m_interval.asComponent() );

        // Must follow the creation of m_configPanel, since X_addProcessPanel adds the process
        // section to it.
        X_addProcessPanel();


        m_configPanel.add( general, BorderLayout.NORTH );

        p_ownerFrame.doLayout();
    }

    private void X_addProcessPanel() {
        m_processes.setLayout(new BorderLayout());
        m_processes.setBorder( BorderFactory.createTitledBorder( GHMessages.SysStatDatasourceConfigPanel_Processes ) );

        //radio buttons...
        m_group = new ButtonGroup();
        // The ButtonGroup keeps the two radios mutually exclusive, and getPanel(String) later
        // listens to its selected model.
        m_group.add( m_all );
        m_group.add( m_specific );
        m_all.setSelected( true );
        JPanel radioPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        radioPanel.add( m_all );
        radioPanel.add( m_specific );

        m_processes.add( radioPanel, BorderLayout.NORTH );

        Object[] cols = {GHMessages.SysStatDatasourceConfigPanel_processName};
        m_processList.setModel( new DefaultTableModel( cols, 0 ) );
        // Starts disabled to match the default all-processes choice; X_changeMode enables it only
        // in specific-process mode, where DefaultTableModel cells can also be edited in place.
        m_processList.setEnabled( false );
        // Single selection lets Edit and Delete act on exactly the row that getSelectedRow
        // returns.
        m_processList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        JScrollPane scroll = new JScrollPane( m_processList );

        m_processes.add( scroll, BorderLayout.CENTER );
        m_processList.setPreferredScrollableViewportSize( new Dimension( 500, 160 ) );
        m_processList.setGridColor( Color.WHITE );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttonPanel.add( m_jbNew );
        buttonPanel.add( m_jbEdit );
        buttonPanel.add( m_jbDelete );
        m_processes.add( buttonPanel, BorderLayout.SOUTH );

        X_addActions();

        m_configPanel.add( m_processes, BorderLayout.CENTER );
    }

    private void X_addActions() {
        // These commands let actionPerformed tell the buttons apart; the radios get no command, so
        // their events reach its final branch.
        m_jbNew.setActionCommand("ADD_PROCESS"); //$NON-NLS-1$
        m_jbNew.addActionListener( this );

        m_jbEdit.setActionCommand("EDIT_PROCESS"); //$NON-NLS-1$
        m_jbEdit.addActionListener( this );

        m_jbDelete.setActionCommand("DELETE_PROCESS"); //$NON-NLS-1$
        m_jbDelete.addActionListener( this );

        m_all.addActionListener( this );
        m_specific.addActionListener( this );
    }

    public void restoreState( Config p_config ) throws ConfigException {
        // A missing interval falls back to "1".
        m_interval.setText( p_config.getString( CONFIG_INTERVAL, "1" )); //$NON-NLS-1$
        // Here a missing flag selects specific-process mode (X_changeMode(true)), while
        // getConfigSummary reads a missing flag as all processes.
        if( p_config.getBoolean( CONFIG_ALL_PROCESSES, false ) )
            X_changeMode( false );
        else
            X_changeMode( true );

        // Each child Config adds one row, appended after any rows the model already holds.
        Iterator i = p_config.getChildren().iterator();
        String procName = null;
        while( i.hasNext() ) {
            procName = ((Config)i.next()).getString( "name" ); //$NON-NLS-1$
            ((DefaultTableModel)m_processList.getModel()).addRow( new Object[] {procName} );
        }
    }

    public void saveToConfig( Config p_config ) {
        p_config.set( CONFIG_INTERVAL, m_interval.getText() );
        int numProcesses = m_processList.getModel().getRowCount();
        Config process = null;
        // The flag is written from the radio state, and the process names are saved in either
        // mode.
        if( m_all.isSelected() )
            p_config.set( CONFIG_ALL_PROCESSES, true );
        else
            p_config.set( CONFIG_ALL_PROCESSES, false );

        // Rows whose value equals the empty string are skipped, so rows "java", "", "sshd" yield
        // two child configs.
        for( int i = 0; i < numProcesses; i++ ) {
            if( !m_processList.getValueAt( i, 0 ).equals( "" ) ) { //$NON-NLS-1$
                // The new child is attached to p_config only through the addChild call below.
                process = p_config.createNew();
                if( !m_processList.getValueAt( i, 0 ).equals( "" ) ) { //$NON-NLS-1$
                    process.set( "name", (String)m_processList.getValueAt( i, 0 ) ); //$NON-NLS-1$
                    p_config.addChild( process );
                }
            }
        }
    }

    public JPanel getPanel() {
        return m_configPanel;
    }

    /**
     * Requires buildPanel to have run. Each call with a non-null name adds another set of
     * listeners.
     */
    public JPanel getPanel( String changeProperty ) {
        m_changeProperty = changeProperty;
        if( m_changeProperty != null ) {
            m_interval.getDocument().addDocumentListener( new DocumentListener(){

                public void changedUpdate( DocumentEvent p_arg0 ) {
                    // Old and new values differ (false, true), so firePropertyChange always
                    // delivers the event.
                    m_configPanel.firePropertyChange( m_changeProperty, false, true );
                }

                public void insertUpdate( DocumentEvent p_arg0 ) {
                    m_configPanel.firePropertyChange( m_changeProperty, false, true );
                }

                public void removeUpdate( DocumentEvent p_arg0 ) {
                    m_configPanel.firePropertyChange( m_changeProperty, false, true );
                }
            } );

            // Only the model of the radio selected at this moment gets the listener; switching
            // radios still changes that model's selected state, so the event fires.
            m_group.getSelection().addChangeListener( new ChangeListener(){
                public void stateChanged( ChangeEvent arg0 ) {
                    m_configPanel.firePropertyChange( m_changeProperty, false, true );
                }
            } );

            // Covers rows added by the editor, edited in place or deleted.
            m_processList.getModel().addTableModelListener( new TableModelListener(){

                public void tableChanged( TableModelEvent arg0 ) {
                    m_configPanel.firePropertyChange( m_changeProperty, false, true );
                }
            } );
        }
        // Returns the same panel instance as getPanel().
        return getPanel();
    }

    /**
     * Reads only p_config, not the widgets. With interval "5", the flag false and children "java"
     * and "sshd", it returns collectionInterval2 + "5" + seconds + monitor + "java sshd ".
     */
    public String getConfigSummary( Config p_config ) throws ConfigException {
        String interval = p_config.getString( CONFIG_INTERVAL, "1" ); //$NON-NLS-1$

        String processesText = GHMessages.SysStatDatasourceConfigPanel_monitorAllProcess;
        // A missing flag counts as all processes here.
        if( !p_config.getBoolean( CONFIG_ALL_PROCESSES, true ) ) {
            Iterator itr = p_config.getChildren().iterator();
            if( !itr.hasNext() ) {
                processesText = GHMessages.SysStatDatasourceConfigPanel_noProcessMonitor;
            } else {
                StringBuilder buffer = new StringBuilder();
                buffer.append(GHMessages.SysStatDatasourceConfigPanel_monitor);
                // A do-while is enough because hasNext was already checked above.
                do {
                    buffer.append(((Config) itr.next()).getString("name") + " "); //$NON-NLS-1$ //$NON-NLS-2$
                } while( itr.hasNext() );
                processesText = buffer.toString();
            }
        }

        // The singular text is chosen by exact string match, so "01" still gets the plural form.
        if( interval.equals( "1" ) ) //$NON-NLS-1$
            return GHMessages.SysStatDatasourceConfigPanel_collectionInterval1+interval+ GHMessages.SysStatDatasourceConfigPanel_second+processesText;
        else
            return GHMessages.SysStatDatasourceConfigPanel_collectionInterval2+interval+ GHMessages.SysStatDatasourceConfigPanel_seconds+processesText;
    }

    public void actionPerformed( ActionEvent e ) {
        if( e.getActionCommand().equals( "ADD_PROCESS" ) ) { //$NON-NLS-1$
            X_processEditor( GHMessages.SysStatDatasourceConfigPanel_addProcess, false );
        } else if ( e.getActionCommand().equals( "EDIT_PROCESS" ) ) { //$NON-NLS-1$
            // getSelectedRow returns -1 when no row is selected, which shows an error instead.
            if( m_processList.getSelectedRow() >= 0 ) {
                X_processEditor( GHMessages.SysStatDatasourceConfigPanel_EditProcessDialogTitle, true );
            } else {
                GeneralGUIUtils.showError( GHMessages.SysStatDatasourceConfigPanel_selectAProcessToEdit, m_configPanel );
            }
        } else if ( e.getActionCommand().equals( "DELETE_PROCESS" ) ) { //$NON-NLS-1$
            if( m_processList.getSelectedRow() >= 0 ) {
                ((DefaultTableModel)m_processList.getModel()).removeRow( m_processList.getSelectedRow() );
            } else {
                GeneralGUIUtils.showError( GHMessages.SysStatDatasourceConfigPanel_selectAProcessToDelete, m_configPanel );
            }
        } else {
            // Reached by either radio; the mode is recomputed from m_all, so clicking "all" calls
            // X_changeMode(false).
            if( m_all.isSelected() )
                X_changeMode( false );
            else
                X_changeMode( true );
        }
    }

    /**
     * true means specific-process mode: table and buttons enabled, "all" radio cleared; false is
     * the reverse.
     */
    private void X_changeMode( boolean mode ) {
        m_all.setSelected( !mode );
        m_specific.setSelected( mode );
        m_processList.setEnabled( mode );

        m_jbNew.setEnabled( mode );
        m_jbEdit.setEnabled( mode );
        m_jbDelete.setEnabled( mode );

        // isEnabled now equals mode, since it was set just above.
        if( m_processList.isEnabled() ) {
            m_processList.setBackground( Color.WHITE );
            m_processList.setGridColor( Color.WHITE );
        } else {
            // Clearing the selection and making background and grid transparent leaves the
            // disabled table looking empty.
            m_processList.clearSelection();
            m_processList.setBackground( new Color( 255, 255, 255, 0 ) );
            m_processList.setGridColor( new Color( 255, 255, 255, 0 ) );
            m_configPanel.validate();
            m_configPanel.repaint();
        }
        m_processList.validate();
    }

    private void X_processEditor( String title, boolean setProcessName ) {
        // The dialog's result is read as soon as setVisible returns below.
        GHGenericDialog dialog = new GHGenericDialog( GeneralGUIUtils.getWindowForParent( m_configPanel ), title, 0, true);
        ProcessEditorPanel editorPanel = new ProcessEditorPanel();
        if( setProcessName )
            editorPanel.setProcessName( (String)m_processList.getValueAt( m_processList.getSelectedRow(), 0 ) );
        dialog.getContentPane().add( editorPanel, BorderLayout.CENTER );
        dialog.setSize( 320, 96 );
        GeneralGUIUtils.centreOnParent( dialog, GeneralGUIUtils.getWindowForParent( m_configPanel ) );
        dialog.setVisible( true );

        if( !dialog.wasCancelled() ) {
            // Names are stored as entered, even empty ones; saveToConfig later drops empty rows.
            if( setProcessName )
                JTableUtils.setValueAtRepaint( m_processList, m_processList.getSelectedRow(), 0, editorPanel.getProcessName() );
            else
                ((DefaultTableModel)m_processList.getModel()).addRow( new Object[] { editorPanel.getProcessName() } );
        }
    }

    /**
     * Inner (non-static) class, so it uses the outer m_componentFactory; it must be created after
     * buildPanel has set that field.
     */
    private class ProcessEditorPanel extends JPanel {
        private final GHTextComponent m_process;

        public ProcessEditorPanel() {
            super();
            m_process = m_componentFactory.getTextComponentFactory().createTextField();
            X_buildGUI();
        }

        private void X_buildGUI() {
            // One row with two preferred-size columns: the label, then the text field.
            double[][] size = {{TableLayout.PREFERRED, TableLayout.PREFERRED},
                               {TableLayout.PREFERRED} };
            setLayout( new TableLayout(size) );
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            JLabel title = new JLabel( GHMessages.SysStatDatasourceConfigPanel_processName2 );

            m_process.getTextComponent().setPreferredSize( new Dimension( 214, 19 ) );

            // TableLayout constraints are "column,row".
            add( title, "0,0" ); //$NON-NLS-1$
            add( m_process.asComponent(), "1,0" ); //$NON-NLS-1$
            validate();
        }

        public String getProcessName() {
            return m_process.getText();
        }

        public void setProcessName( String name ) {
            m_process.setText( name );
        }
    }
}
